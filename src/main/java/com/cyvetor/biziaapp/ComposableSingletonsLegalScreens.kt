/*
 * Holds one shared back-arrow lambda. The auto-mirrored arrow flips in right-to-left layouts.
 */
package com.cyvetor.biziaapp

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

object ComposableSingletonsLegalScreens {

    internal val backIcon: @Composable () -> Unit = {
        Icon(
            Icons.AutoMirrored.Filled.ArrowBack,
            "Back"
        )
    }
}
