/*
 * Suspending helpers that each show one fixed-text snackbar on the given host state; each call
 * suspends until that snackbar is dismissed or times out.
 */
package com.cyvetor.biziaapp

import androidx.compose.material3.SnackbarHostState

suspend fun showVariantRemovedSnackbar(snackbarHostState: SnackbarHostState) {
    snackbarHostState.showSnackbar("Variant removed")
}

suspend fun showProductAddedSnackbar(snackbarHostState: SnackbarHostState) {
    snackbarHostState.showSnackbar("Product added")
}

suspend fun showInternetRequiredSnackbar(snackbarHostState: SnackbarHostState) {
    snackbarHostState.showSnackbar("Connect to the internet to add a style")
}
