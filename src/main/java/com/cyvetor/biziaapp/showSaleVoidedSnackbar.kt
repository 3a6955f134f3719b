/*
 * Shows a snackbar confirming the sale was voided, suspending until it is dismissed.
 */
package com.cyvetor.biziaapp

import androidx.compose.material3.SnackbarHostState

suspend fun showSaleVoidedSnackbar(snackbarHostState: SnackbarHostState) {
    snackbarHostState.showSnackbar("Sale voided")
}
