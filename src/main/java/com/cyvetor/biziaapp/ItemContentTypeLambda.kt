/*
 * Maps a list index to its item, then returns that item's content type.
 */
package com.cyvetor.biziaapp

class ItemContentTypeLambda(
    private val contentType: (item: Any?) -> Any?,
    private val items: List<Any?>
) : (Any) -> Any? {
    override fun invoke(index: Any): Any? {
        return contentType(items[(index as Number).toInt()])
    }
}
