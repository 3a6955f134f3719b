/*
 * Keeps shared composable lambdas for a reports screen: a title, a menu icon and two empty slots
 * that draw nothing.
 */
package com.cyvetor.biziaapp

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object ComposableSingletonsCloudReports {

    /**
     * The body is empty, so using it as content renders nothing while still supplying a non-null
     * lambda.
     */
    internal val reportsPlaceholder: @Composable () -> Unit = {
    }

    internal val reportsTitle: @Composable () -> Unit = {
        Text(
            "Reports"
        )
    }

    internal val menuIcon: @Composable () -> Unit = {
        Icon(
            Icons.Default.Menu,
            "Menu"
        )
    }

    /**
     * The ColumnScope receiver fits column-scoped slots such as a card's content. It is also
     * empty.
     */
    internal val cardContentPlaceholder: @Composable ColumnScope.() -> Unit = {
    }
}
