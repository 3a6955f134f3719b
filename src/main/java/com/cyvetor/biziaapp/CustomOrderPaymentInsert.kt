/*
 * Serializable order_id and amount pair; with no defaults, both fields are required.
 */
package com.cyvetor.biziaapp

import kotlinx.serialization.Serializable

@Serializable
data class CustomOrderPaymentInsert(
    val order_id: String,
    val amount: Double
)
