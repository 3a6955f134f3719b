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
    // Suspends until the snackbar closes. Callbacks read pendingAction, not action, so whatever is
    // pending at that moment gets resolved.
    val result = snackbarHostState.showSnackbar(
        message = action.message,
        actionLabel = "Undo",
        withDismissAction = false,
        duration = SnackbarDuration.Short
    )
    when (result) {
        SnackbarResult.ActionPerformed -> {
            performHaptic(context, HapticType.SUCCESS)
            val current = pendingAction.value
            if (current != null) current.onUndo(current.item)
        }
        SnackbarResult.Dismissed -> {
            val current = pendingAction.value
            if (current != null) current.onDismiss(current.item)
        }
    }
    // Cleared after either outcome so the same action is never resolved twice.
    pendingAction.value = null
}
