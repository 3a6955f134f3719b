/*
 * Fixed composable lambdas, each drawing one icon or one piece of text, kept as top-level values
 * so every caller gets the same instance for a slot parameter. The receiver type shows where each
 * may be used: RowScope ones go into row-based content slots such as button contents, the
 * LazyItemScope one into a lazy list item, and the plain ones into any no-argument slot. They hold
 * no state; any colour comes from MaterialTheme when the lambda is composed.
 */
package com.cyvetor.biziaapp

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

// Shared composable slot lambdas used by the settings screen in CloudSettings.kt.
internal val emptyContent: @Composable () -> Unit = {}

internal val settingsTitle: @Composable () -> Unit = {
    Text("Settings")
}

internal val menuIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Menu, contentDescription = "Menu")
}

/**
 * The tint is read from MaterialTheme.colorScheme at composition time, so it follows whatever
 * theme encloses the caller; the contentDescription is the text accessibility services read for
 * the icon.
 */
internal val shareIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Default.Share,
        contentDescription = "Share join code",
        tint = MaterialTheme.colorScheme.primary,
    )
}

internal val editShopDetailsText: @Composable RowScope.() -> Unit = { Text("Edit shop details") }

internal val changePinText: @Composable RowScope.() -> Unit = { Text("Change PIN") }

/**
 * The LazyItemScope receiver means this can only be invoked inside a lazy list's item content.
 */
internal val noPendingRequestsText: @Composable LazyItemScope.() -> Unit = {
    Text(
        "No pending requests.",
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        fontSize = 13.sp,
    )
}

/**
 * The error colour sets this label apart from the Approve label below it.
 */
internal val rejectText: @Composable RowScope.() -> Unit = {
    Text("Reject", color = MaterialTheme.colorScheme.error)
}

internal val approveText: @Composable RowScope.() -> Unit = { Text("Approve") }

internal val reactivateButton: @Composable RowScope.() -> Unit = { Text("Reactivate") }

/**
 * This draws the same text as reactivateButton but is a separate value, so editing one leaves the
 * other unchanged.
 */
internal val reactivateDialogButton: @Composable RowScope.() -> Unit = { Text("Reactivate") }

internal val cancelButton: @Composable RowScope.() -> Unit = { Text("Cancel") }

internal val cancelDialogButton: @Composable RowScope.() -> Unit = { Text("Cancel") }

internal val saveRoleButton: @Composable RowScope.() -> Unit = { Text("Save role") }

/**
 * Uses the error colour, like rejectText.
 */
internal val deactivateButton: @Composable RowScope.() -> Unit =
    { Text("Deactivate", color = MaterialTheme.colorScheme.error) }

internal val closeButton: @Composable RowScope.() -> Unit = { Text("Close") }

internal val shopDetailsTitle: @Composable () -> Unit = { Text("Shop Details") }

internal val businessNameLabel: @Composable () -> Unit = { Text("Business name") }

internal val phoneLabel: @Composable () -> Unit = { Text("Phone") }

internal val addressLabel: @Composable () -> Unit = { Text("Address") }

internal val paymentHeading: @Composable () -> Unit = { Text("How customers pay you") }

/**
 * This is fixed sample text; nothing here parses or checks entered input against it.
 */
internal val paymentHint: @Composable () -> Unit = {
    Text("e.g. M-Pesa Paybill 123456, Acc: Example Shop")
}

internal val saveButton: @Composable RowScope.() -> Unit = { Text("Save") }

internal val cancelEditButton: @Composable RowScope.() -> Unit = { Text("Cancel") }
