/*
 * Serializable customer record whose defaults let it be built or decoded with fields missing.
 */
package com.cyvetor.biziaapp

import kotlinx.serialization.Serializable

@Serializable data class CustomerCloud(
    val id: String? = null,
    val shop_id: String = "",
    val name: String = "",
    val phone: String = "",
    val notes: String = "",
    val created_at: String? = null
)
