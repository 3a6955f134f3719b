/*
 * Records the welcome as seen before hiding it, so the two stay in step.
 */
package com.cyvetor.biziaapp

import android.content.Context
import androidx.compose.runtime.MutableState

suspend fun hideWelcome(context: Context, showWelcome: MutableState<Boolean>) {
    markWelcomeSeen(context)
    showWelcome.value = false
}
