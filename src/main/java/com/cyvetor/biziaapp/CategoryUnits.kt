/*
 * Holds a category's unit count; serialized input missing a field gets its default.
 */
package com.cyvetor.biziaapp

import kotlinx.serialization.Serializable

@Serializable
data class CategoryUnits(
    val category: String = "",
    val units: Long = 0
)
