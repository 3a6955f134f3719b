/*
 * Sets isLocked only when the lock screen is due and never clears it, then ends the check flag.
 */
package com.cyvetor.biziaapp

import android.content.Context
import androidx.compose.runtime.MutableState

suspend fun checkLock(context: Context, isLocked: MutableState<Boolean>, checkingLock: MutableState<Boolean>) {
    if (shouldShowLockScreen(context)) {
        isLocked.value = true
    }
    checkingLock.value = false
}
