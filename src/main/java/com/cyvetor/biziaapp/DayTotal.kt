/*
 * Pairs a day label with its total; defaults fill any field missing when deserialized.
 */
package com.cyvetor.biziaapp

import kotlinx.serialization.Serializable

@Serializable
data class DayTotal(
    val day: String = "",
    val total: Double = 0.0
)
