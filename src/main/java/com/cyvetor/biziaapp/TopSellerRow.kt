package com.cyvetor.biziaapp

import kotlinx.serialization.Serializable

// Top Sellers row as returned by the server.

@Serializable
data class TopSellerRow(
    val item_label: String = "",
    val sku: String = "",
    val product_id: String? = null,
    val units_sold: Long = 0,
    val revenue: Double = 0.0,
    val profit: Double = 0.0
)
