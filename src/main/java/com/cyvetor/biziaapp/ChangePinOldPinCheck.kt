/*
 * Checks the old PIN with verifyPin; a match advances step to 2, and a miss sets an error.
 */
package com.cyvetor.biziaapp

import android.content.Context
import androidx.compose.runtime.MutableState

suspend fun checkOldPin(
    context: Context,
    haptic: (HapticType) -> Unit,
    oldPin: MutableState<String>,
    step: MutableState<Int>,
    error: MutableState<String>
) {
    if (verifyPin(context, oldPin.value)) {
        haptic(HapticType.SUCCESS)
        step.value = 2
    } else {
        haptic(HapticType.ERROR)
        error.value = "Incorrect PIN"
        // Clears the entry so each retry starts empty.
        oldPin.value = ""
    }
}
