/*
 * Pairs a design's stock figures with the list of its variant rows.
 */
package com.cyvetor.biziaapp

data class SlowDesignGroup(
    val design: String,
    val quantity: Int,
    val unitsSold: Long,
    val stockValue: Double,
    val sizesInStock: Int,
    val variants: List<SlowVariantRow>,
)
