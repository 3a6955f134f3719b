/*
 * Sorts strings by integer value, so "9" precedes "10"; non-numeric strings sort last, tied.
 */
package com.cyvetor.biziaapp

class NumericSortComparator : Comparator<String> {
    override fun compare(first: String?, second: String?): Int {
        return compareValues(
            first!!.toIntOrNull() ?: Int.MAX_VALUE,
            second!!.toIntOrNull() ?: Int.MAX_VALUE
        )
    }
}
