/*
 * Holds dashboard money totals and counts, plus matching prev_ fields, as one serializable record
 * where every field defaults to zero.
 */
package com.cyvetor.biziaapp

import kotlinx.serialization.Serializable

/**
 * Because every property has a default, kotlinx.serialization can decode input that leaves any of
 * them out.
 */
@Serializable
data class DashboardSummary(
    val total_sales: Double = 0.0,
    val total_cost: Double = 0.0,
    val total_expenses: Double = 0.0,
    val sales_count: Long = 0,
    val inventory_value: Double = 0.0,
    val low_stock_count: Long = 0,
    val prev_sales: Double = 0.0,
    val prev_cost: Double = 0.0,
    val prev_expenses: Double = 0.0,
    val prev_count: Long = 0
)
