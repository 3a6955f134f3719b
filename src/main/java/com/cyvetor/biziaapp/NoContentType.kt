package com.cyvetor.biziaapp

class `CloudSettingsKt$SettingsCloudScreen$lambda$94$lambda$93$lambda$92$lambda$91$$inlined$items$default$5` : (Any?) -> Any? {
    /**
     * Always returns null, whatever the argument; it keeps no state.
     */
    override fun invoke(p1: Any?): Nothing? = null

    companion object {
        @JvmField
        val INSTANCE = `CloudSettingsKt$SettingsCloudScreen$lambda$94$lambda$93$lambda$92$lambda$91$$inlined$items$default$5`()
    }
}
