package com.cyvetor.biziaapp

import kotlin.jvm.internal.Lambda

/**
 * Key or content-type function that returns null for every item.
 */
object NoItemKey : Lambda<Nothing?>(1), Function1<Any?, Nothing?> {
    override fun invoke(p1: Any?): Nothing? {
        return null
    }
}
