/*
 * Shows a snackbar confirming the sale was recorded, suspending until it is dismissed.
 */
package com.cyvetor.biziaapp

import androidx.compose.material3.SnackbarHostState

suspend fun showSaleRecordedSnackbar(snackbarHostState: SnackbarHostState) {
    snackbarHostState.showSnackbar("Sale recorded successfully")
}
