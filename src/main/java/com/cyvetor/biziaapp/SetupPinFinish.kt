/*
 * Saves the PIN and enables app lock, then refreshes the last-active time and calls onComplete.
 */
package com.cyvetor.biziaapp

import android.content.Context
import androidx.compose.runtime.MutableState

suspend fun finishPinSetup(
    context: Context,
    biometricAvailable: Boolean,
    onComplete: () -> Unit,
    pin: MutableState<String>,
    enableBiometric: MutableState<Boolean>
) {
    savePin(context, pin.value)
    setAppLockEnabled(context, true)

    // Turned on only when enableBiometric and biometricAvailable are both true; otherwise the
    // biometric setting is left untouched.
    if (enableBiometric.value && biometricAvailable) {
        setBiometricEnabled(context, true)
    }

    updateLastActiveTime(context)
    onComplete()
}
