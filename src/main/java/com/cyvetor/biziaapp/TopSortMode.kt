package com.cyvetor.biziaapp

// Sort modes for the top sellers list.
enum class TopSortMode(val label: String) { REVENUE("Revenue"), UNITS("Units Sold") }
