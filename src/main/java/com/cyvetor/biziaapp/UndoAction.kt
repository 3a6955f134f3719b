/*
 * Bundles an item with snackbar text; showUndoSnackbar passes that item to onUndo or onDismiss.
 */
package com.cyvetor.biziaapp

data class UndoAction<T>(
    val item: T,
    val message: String,
    val onUndo: (T) -> Unit,
    val onDismiss: (T) -> Unit
)
