/*
 * Pairs a value of any type with the Long time at which it was saved.
 */
package com.cyvetor.biziaapp

data class CachedResult<T>(
    val value: T,
    val savedAtMillis: Long
)
