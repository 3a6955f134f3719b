/*
 * Turns a content type function that takes an item into one that takes a list index.
 */
package com.cyvetor.biziaapp

private class LazyItemContentTypeLambda<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
