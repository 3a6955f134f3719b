/*
 * One product record with pricing and stock fields, encodable and decodable through
 * kotlinx.serialization.
 */
package com.cyvetor.biziaapp

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding tolerates missing fields; id alone is nullable,
 * staying null when absent.
 */
@Serializable
data class ProductCloud(
    val id: String? = null,
    val shop_id: String = "",
    val sku: String = "",
    val product: String = "",
    val category: String = "",
    val design: String = "",
    val color: String = "",
    val size: String = "",
    val photo_url: String = "",
    val selling_price: Double = 0.0,
    val cost_price: Double = 0.0,
    val quantity: Int = 0,
    val min_stock_level: Int = 0,
    val notes: String = ""
)
