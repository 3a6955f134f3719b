/*
 * A serializable month and total pair whose defaults make both fields optional when decoding.
 */
package com.cyvetor.biziaapp

import kotlinx.serialization.Serializable

@Serializable
data class MonthTotal(
    val month: String = "",
    val total: Double = 0.0
)
