package com.cyvetor.biziaapp

class `CloudSettingsKt$SettingsCloudScreen$lambda$94$lambda$93$lambda$92$lambda$91$$inlined$items$default$6`(
    private val key: (StaffProfile) -> Any,
    private val items: List<StaffProfile>
) : (Int) -> Any {
    /**
     * Key of the profile at this index; an index outside items throws.
     */
    override fun invoke(p1: Int): Any = key(items[p1])
}
