package com.cyvetor.biziaapp

/*== Lambda contentType argument: indexed lookup into items ==*/
private class IndexedContentTypeLambda(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * Turns a position into that item's content type; i must be within items.
     */
    override fun invoke(i: Int): Any? = contentType(items[i])
}
