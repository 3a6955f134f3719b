/*
 * Bundles one category's quantity and stock value with its design groups.
 */
package com.cyvetor.biziaapp

data class SlowCategoryGroup(
    val category: String,
    val quantity: Int,
    val stockValue: Double,
    val designs: List<SlowDesignGroup>,
)
