package com.cyvetor.biziaapp

/*== Lambda key argument: indexed lookup into items ==*/
private class IndexedKeyLambda(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    /**
     * Turns a position into that item's key; i must be within items.
     */
    override fun invoke(i: Int): Any = key(items[i])
}
