/*
 * Holds a category's units and revenue together with its nested design groups.
 */
package com.cyvetor.biziaapp

data class TopCategoryGroup(
    val category: String,
    val units: Long,
    val revenue: Double,
    val designs: List<TopDesignGroup>
)
