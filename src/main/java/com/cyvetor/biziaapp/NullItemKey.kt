package com.cyvetor.biziaapp

/*== Returns null for any item ==*/
private object NullItemKey : (Any?) -> Nothing? { override fun invoke(p1: Any?): Nothing? = null }
