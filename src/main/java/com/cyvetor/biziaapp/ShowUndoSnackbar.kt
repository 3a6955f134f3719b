package com.cyvetor.biziaapp

import android.content.Context
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.runtime.MutableState

// Show an undo Snackbar. Calls the pending action's callback based on how it was dismissed.
internal suspend fun <T> showUndoSnackbar(
    snackbarHostState: SnackbarHostState,
    action: UndoAction<T>,
    context: Context,
    pendingAction: MutableState<UndoAction<Any>?>
) {
    // Suspends until the snackbar closes. Its own action is resolved, even when a later one has
    // become pending meanwhile.
    val result = snackbarHostState.showSnackbar(
        message = action.message,
        actionLabel = "Undo",
        withDismissAction = false,
        duration = SnackbarDuration.Short
    )
    when (result) {
        SnackbarResult.ActionPerformed -> {
            performHaptic(context, HapticType.SUCCESS)
            action.onUndo(action.item)
        }
        SnackbarResult.Dismissed -> {
            action.onDismiss(action.item)
        }
    }
    // Cleared after either outcome, unless a later action is the one now pending.
    if (pendingAction.value === action) pendingAction.value = null
}
