/*
 * Holds shared composable lambdas for a notifications screen: a bell icon, a title label, a back
 * arrow and a "Mark all read" label. Each value is created once and kept in the object, so every
 * reference returns the same lambda.
 */
package com.cyvetor.biziaapp

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object ComposableSingletonsCloudNotifications {

    internal val notificationsIcon: @Composable () -> Unit = {
        Icon(
            Icons.Default.Notifications,
            "Notifications"
        )
    }

    internal val notificationsText: @Composable () -> Unit = {
        Text(
            "Notifications"
        )
    }

    /**
     * The auto-mirrored arrow flips direction in right-to-left layouts, and "Back" is its
     * accessibility description.
     */
    internal val backIcon: @Composable () -> Unit = {
        Icon(
            Icons.AutoMirrored.Filled.ArrowBack,
            "Back"
        )
    }

    /**
     * The RowScope receiver lets this lambda fill row-scoped slots, such as a button's content.
     */
    internal val markAllReadText: @Composable RowScope.() -> Unit = {
        Text(
            "Mark all read"
        )
    }
}
