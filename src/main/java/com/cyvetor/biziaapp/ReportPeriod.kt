/*
 * Lists the selectable reporting periods, each with its display label.
 */
package com.cyvetor.biziaapp

// Reporting-period selector options.
enum class ReportPeriod(val label: String) {
    DAY("Today"), WEEK("This Week"), MONTH("This Month"), YEAR("This Year"), CUSTOM("Custom")
}
