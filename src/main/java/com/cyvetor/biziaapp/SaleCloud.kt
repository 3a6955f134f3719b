/*
 * Describes one serializable sale line; its snake_case property names become the encoded keys.
 */
package com.cyvetor.biziaapp

import kotlinx.serialization.Serializable

/**
 * Each property has a default, so decoding accepts input that lacks any field.
 */
@Serializable
data class SaleCloud(
    val id: String? = null,
    val product_id: String? = null,
    val sku: String = "",
    val item_label: String = "",
    val quantity: Int = 0,
    val unit_price: Double = 0.0,
    val discount: Double = 0.0,
    val total: Double = 0.0,
    val payment_method: String = "M-Pesa",
    val channel: String = "Walk-in",
    val voided: Boolean = false,
    val created_at: String? = null
)
