/*
 * Maps a lazy list index to the content type of the profile at that index.
 */
package com.cyvetor.biziaapp

class StaffContentType(
    private val contentType: (StaffProfile) -> Any?,
    private val items: List<StaffProfile>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
