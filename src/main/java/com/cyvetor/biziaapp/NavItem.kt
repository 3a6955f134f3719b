/*
 * Pairs an identifying key with the title and icon of a navigation entry.
 */
package com.cyvetor.biziaapp

import androidx.compose.ui.graphics.vector.ImageVector

data class NavItem(
    val key: String,
    val title: String,
    val icon: ImageVector
)
