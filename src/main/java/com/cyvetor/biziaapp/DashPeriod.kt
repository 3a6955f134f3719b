/*
 * Dashboard time ranges, each pairing a display label with text naming its comparison period.
 */
package com.cyvetor.biziaapp

enum class DashPeriod(val label: String, val comparison: String) {
    TODAY("Today", "yesterday"),
    WEEK("7 Days", "previous 7 days"),
    MONTH("This Month", "last month"),
    ALL("All Time", ""),
    CUSTOM("Custom", "previous period")
}
