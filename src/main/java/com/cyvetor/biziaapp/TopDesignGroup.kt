/*
 * Carries a design's sales figures, size count and its variant rows.
 */
package com.cyvetor.biziaapp

data class TopDesignGroup(
    val design: String,
    val units: Long,
    val revenue: Double,
    val profit: Double,
    val sizesSold: Int,
    val variants: List<TopVariantRow>
)
