/*
 * Unlocks when verifyPin accepts the entered PIN: success haptic, refreshed last-active time, then
 * onUnlocked; a wrong PIN shows an error and clears the entry.
 */
package com.cyvetor.biziaapp

import android.content.Context
import androidx.compose.runtime.MutableState

suspend fun checkLockPin(
    context: Context,
    haptic: (HapticType) -> Unit,
    onUnlocked: () -> Unit,
    pin: MutableState<String>,
    error: MutableState<String>
) {
    if (verifyPin(context, pin.value)) {
        haptic(HapticType.SUCCESS)
        updateLastActiveTime(context)
        onUnlocked()
    } else {
        haptic(HapticType.ERROR)
        error.value = "Incorrect PIN"
        pin.value = ""
    }
}
