/*
 * Holds one custom order, with its customer, measurements, prices, payment and status, as a record
 * that kotlinx.serialization can encode and decode.
 */
package com.cyvetor.biziaapp

import kotlinx.serialization.Serializable

/**
 * Property names are used as-is for the serialized keys, so they keep snake_case. balance_due is
 * stored on its own and is not worked out from total_price minus deposit_paid.
 */
@Serializable
data class CustomOrderCloud(
    val id: String? = null,
    val shop_id: String = "",
    val order_no: Int? = null,
    val customer_id: String? = null,
    val customer_name: String = "",
    val customer_phone: String? = null,
    val items_description: String? = null,
    val measurements: String = "",
    val total_price: Double = 0.0,
    val deposit_paid: Double = 0.0,
    val balance_due: Double = 0.0,
    val payment_method: String = "M-Pesa",
    val status: String = "Pending",
    val collection_date: String = "",
    val created_at: String? = null
)
