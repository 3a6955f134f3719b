/*
 * Private copy of the sale-recorded snackbar, callable only within this file.
 */
package com.cyvetor.biziaapp

import androidx.compose.material3.SnackbarHostState

private suspend fun showSaleRecordedSnackbarAlt(snackbarHostState: SnackbarHostState) {
    snackbarHostState.showSnackbar("Sale recorded successfully")
}
