package com.cyvetor.biziaapp

import kotlin.comparisons.compareValues

class NumericSortComparator<T> : Comparator<String> {
    override fun compare(p1: String?, p2: String?): Int {
        // Non-numeric strings sort after every number; null input throws.
        return compareValues(
            p1!!.toIntOrNull() ?: Int.Companion.MAX_VALUE,
            p2!!.toIntOrNull() ?: Int.Companion.MAX_VALUE
        )
    }
}
