package com.cyvetor.biziaapp

class `CloudSettingsKt$SettingsCloudScreen$lambda$94$lambda$93$lambda$92$lambda$91$$inlined$items$default$3`(
    private val contentType: (StaffProfile) -> Any?,
    private val items: List<StaffProfile>
) : (Int) -> Any? {
    /**
     * Content type of the profile at this index; null is allowed.
     */
    override fun invoke(p1: Int): Any? = contentType(items[p1])
}
