package com.cyvetor.biziaapp

import kotlin.jvm.internal.Lambda

class ItemKeyLambda(
    private val key: (item: Any?) -> Any,
    private val items: List<Any?>
) : Lambda<Any>(1), (Any) -> Any {
    override fun invoke(p1: Any): Any {
        // The argument is an item index; an index outside items throws.
        return key.invoke(this.items[(p1 as Number).toInt()])
    }
}
