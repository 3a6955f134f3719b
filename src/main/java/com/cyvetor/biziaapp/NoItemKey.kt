/*
 * Item key function that ignores its argument and always returns null.
 */
package com.cyvetor.biziaapp

object NoItemKey : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
