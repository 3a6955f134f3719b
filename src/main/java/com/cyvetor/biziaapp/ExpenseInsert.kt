/*
 * Serializable expense record; its snake_case property names become the serialized field keys.
 */
package com.cyvetor.biziaapp

import kotlinx.serialization.Serializable

@Serializable
data class ExpenseInsert(
    val shop_id: String,
    val category: String,
    val description: String,
    val amount: Double,
    val payment_method: String
)
