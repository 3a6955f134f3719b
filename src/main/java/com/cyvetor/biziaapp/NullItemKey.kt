package com.cyvetor.biziaapp

/*== Returns null for any item ==*/
/**
 * Returns null for every item, so no item gets an explicit key.
 */
private object NullItemKey : Function1<Any?, Any?> {
    override fun invoke(item: Any?): Any? {
        return null
    }
}
