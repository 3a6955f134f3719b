package com.cyvetor.biziaapp

class `CloudSettingsKt$SettingsCloudScreen$lambda$94$lambda$93$lambda$92$lambda$91$$inlined$items$default$2`(
    private val key: (StaffProfile) -> Any,
    private val items: List<StaffProfile>
) : (Int) -> Any {
    /**
     * The index must lie within items or the lookup throws; the key comes from that profile.
     */
    override fun invoke(p1: Int): Any = key(items[p1])
}
