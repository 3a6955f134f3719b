/*
 * Turns a list index into its item and returns that item's key.
 */
package com.cyvetor.biziaapp

class ItemKeyLambda(
    private val key: (item: Any?) -> Any,
    private val items: List<Any?>
) : (Any) -> Any {
    override fun invoke(index: Any): Any {
        return key(items[(index as Number).toInt()])
    }
}
