/*
 * Bundles the icon, title and body text shown on one welcome slide.
 */
package com.cyvetor.biziaapp

import androidx.compose.ui.graphics.vector.ImageVector

data class WelcomeSlide(
    val icon: ImageVector,
    val title: String,
    val body: String,
)
