/*
 * Lists selectable sales time ranges, each carrying a display label.
 */
package com.cyvetor.biziaapp

enum class SalesPeriod(val label: String) {
    TODAY("Today"),
    WEEK("7 Days"),
    MONTH("This Month"),
    YEAR("This Year"),
    CUSTOM("Custom")
}
