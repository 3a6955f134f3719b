package com.cyvetor.biziaapp

import kotlin.jvm.internal.Lambda

class ItemContentTypeLambda(
    private val contentType: (item: Any?) -> Any?,
    private val items: List<Any?>
) : Lambda<Any?>(1), (Any) -> Any? {
    override fun invoke(p1: Any): Any? {
        // Looks up the item at the index, then asks contentType for it.
        return contentType(this@ItemContentTypeLambda.items[(p1 as Number).toInt()])
    }
}
