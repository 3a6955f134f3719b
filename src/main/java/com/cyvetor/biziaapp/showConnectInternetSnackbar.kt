/*
 * Shows a snackbar asking for internet to record a sale, suspending until it is dismissed.
 */
package com.cyvetor.biziaapp

import androidx.compose.material3.SnackbarHostState

suspend fun showConnectInternetSnackbar(snackbarHostState: SnackbarHostState) {
    snackbarHostState.showSnackbar("Connect to the internet to record a sale")
}
