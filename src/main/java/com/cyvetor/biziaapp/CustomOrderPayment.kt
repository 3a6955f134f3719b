/*
 * Serializable payment record for an order; id and created_at may be absent.
 */
package com.cyvetor.biziaapp

import kotlinx.serialization.Serializable

@Serializable
data class CustomOrderPayment(
    val id: String? = null,
    val order_id: String = "",
    val amount: Double = 0.0,
    val created_at: String? = null
)
