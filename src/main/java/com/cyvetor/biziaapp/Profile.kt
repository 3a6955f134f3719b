/*
 * Serializable record holding an id, name, optional shop id, role and status.
 */
package com.cyvetor.biziaapp

import kotlinx.serialization.Serializable

/**
 * Decoding fills an absent shop_id, role or status with the declared default.
 */
@Serializable
data class Profile(
    val id: String,
    val full_name: String,
    val shop_id: String? = null,
    val role: String = "ASSISTANT",
    val status: String = "pending"
)
