/*
 * Holds prebuilt composable lambdas for a themed snackbar, a muted inbox icon, and the text labels
 * and calendar icons used for a custom range and for dialogs. Callers get the same instance on
 * every recomposition instead of new lambdas.
 */
package com.cyvetor.biziaapp

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CalendarToday
import androidx.compose.material.icons.filled.Inbox
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Snackbar
import androidx.compose.material3.SnackbarData
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Top-level object to hold lambda instances.
// This is a common optimization used by the Compose compiler.
internal object ComposableSingletonsUxHelpers {
    /**
     * Shows a Snackbar in inverse theme colors; the action button appears only when the visuals
     * carry a non-null action label, so a message without one leaves the action slot empty.
     */
    val snackbar: @Composable (SnackbarData) -> Unit = { data ->
        Snackbar(
            action = {
                data.visuals.actionLabel?.let { actionLabel ->
                    // The lambda inside remember is also a stable instance.
                    val action = remember(data) { { data.performAction() } }
                    // Clicking calls data.performAction() on the snackbar being shown.
                    TextButton(
                        onClick = action,
                    ) {
                        // inversePrimary keeps the label readable against the inverseSurface
                        // container.
                        Text(actionLabel, color = MaterialTheme.colorScheme.inversePrimary)
                    }
                }
            },
            containerColor = MaterialTheme.colorScheme.inverseSurface,
            contentColor = MaterialTheme.colorScheme.inverseOnSurface,
        ) {
            Text(data.visuals.message)
        }
    }

    /**
     * The null contentDescription leaves the icon to accessibility services as decoration, and
     * alpha 0.5 halves the primary tint.
     */
    val inboxIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Inbox,
            contentDescription = null,
            modifier = Modifier.size(64.dp),
            tint = MaterialTheme.colorScheme.primary.copy(alpha = 0.5f),
        )
    }

    val customRange: @Composable () -> Unit = {
        Text("Custom range")
    }

    val from: @Composable () -> Unit = {
        Text("From")
    }

    /**
     * calendarIconFrom and calendarIconTo draw the same icon, both without a content description.
     */
    val calendarIconFrom: @Composable () -> Unit = {
        Icon(Icons.Default.CalendarToday, null)
    }

    val to: @Composable () -> Unit = {
        Text("To")
    }

    val calendarIconTo: @Composable () -> Unit = {
        Icon(Icons.Default.CalendarToday, null)
    }

    /**
     * The RowScope receiver lets these lambdas be passed where row-based content is expected, such
     * as a TextButton's content.
     */
    val apply: @Composable RowScope.() -> Unit = {
        Text("Apply")
    }

    val cancelRange: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }

    /**
     * ok and okDialog render identical text, as do cancel, cancelRange and cancelDialog.
     */
    val ok: @Composable RowScope.() -> Unit = {
        Text("OK")
    }

    val cancel: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }

    val okDialog: @Composable RowScope.() -> Unit = {
        Text("OK")
    }

    val cancelDialog: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }
}
