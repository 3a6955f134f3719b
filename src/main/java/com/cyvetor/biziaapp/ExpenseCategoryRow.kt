/*
 * Serializable pairing of an expense category with its total, both optional when decoded.
 */
package com.cyvetor.biziaapp

import kotlinx.serialization.Serializable

@Serializable
data class ExpenseCategoryRow(
    val category: String = "",
    val total: Double = 0.0
)
