/*
 * Saves the new PIN and refreshes the last-active time before calling the completion callback.
 */
package com.cyvetor.biziaapp

import android.content.Context
import androidx.compose.runtime.MutableState

suspend fun finishPinChange(
    context: Context,
    onComplete: () -> Unit,
    newPin: MutableState<String>
) {
    savePin(context, newPin.value)
    updateLastActiveTime(context)
    onComplete()
}
