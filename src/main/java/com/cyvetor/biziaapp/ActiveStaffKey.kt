/*
 * Maps a lazy list index to the key of the profile at that index.
 */
package com.cyvetor.biziaapp

class ActiveStaffKey(
    private val key: (StaffProfile) -> Any,
    private val items: List<StaffProfile>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
