/*
 * Row pairing a variant's label and SKU with its units, revenue and profit.
 */
package com.cyvetor.biziaapp

data class TopVariantRow(
    val label: String,
    val sku: String,
    val units: Long,
    val revenue: Double,
    val profit: Double
)
