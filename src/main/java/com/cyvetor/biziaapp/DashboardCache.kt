/*
 * Holds one serializable dashboard snapshot: a summary plus weekly, per-channel, monthly and
 * top-category totals.
 */
package com.cyvetor.biziaapp

import kotlinx.serialization.Serializable

/**
 * Monthly and top-category lists default to empty, so encoded data without those fields still
 * decodes.
 */
@Serializable
data class DashboardCache(
    val summary: DashboardSummary,
    val week: List<DayTotal>,
    val channels: List<ChannelTotal>,
    val monthly: List<MonthTotal> = emptyList(),
    val topCategories: List<CategoryUnits> = emptyList(),
)
