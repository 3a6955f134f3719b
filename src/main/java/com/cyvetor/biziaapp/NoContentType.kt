/*
 * Content type function that gives every item a null content type.
 */
package com.cyvetor.biziaapp

object NoContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Nothing? = null
}
