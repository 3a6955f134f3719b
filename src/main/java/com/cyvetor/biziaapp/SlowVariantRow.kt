/*
 * A plain per-SKU row holding a label, stock quantity, units sold and stock value.
 */
package com.cyvetor.biziaapp

data class SlowVariantRow(
    val label: String,
    val sku: String,
    val quantity: Int,
    val unitsSold: Long,
    val stockValue: Double
)
