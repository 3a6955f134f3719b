/*
 * Turns a key function that takes an item into one that takes a list index.
 */
package com.cyvetor.biziaapp

private class LazyItemKeyLambda<T>(private val key: (T) -> Any, private val items: List<T>) :
    Function1<Int, Any?> {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
