/*
 * Confirms the entered PIN with verifyPin, firing a success haptic and onConfirmed on a match, or
 * an error haptic, message and cleared entry otherwise.
 */
package com.cyvetor.biziaapp

import android.content.Context
import androidx.compose.runtime.MutableState

private suspend fun confirmPin(
    context: Context,
    haptic: (HapticType) -> Unit,
    onConfirmed: () -> Unit,
    pin: MutableState<String>,
    error: MutableState<String>
) {
    val enteredPin = pin.value
    if (verifyPin(context, enteredPin)) {
        haptic(HapticType.SUCCESS)
        onConfirmed()
    } else {
        haptic(HapticType.ERROR)
        error.value = "Incorrect PIN"
        pin.value = ""
    }
}
