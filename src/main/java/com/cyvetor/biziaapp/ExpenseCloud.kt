/*
 * Serializable expense record whose missing fields decode to defaults; only id and created_at may
 * be null.
 */
package com.cyvetor.biziaapp

import kotlinx.serialization.Serializable

@Serializable
data class ExpenseCloud(
    val id: String? = null,
    val shop_id: String = "",
    val category: String = "Other",
    val description: String = "",
    val amount: Double = 0.0,
    val payment_method: String = "M-Pesa",
    val created_at: String? = null
)
