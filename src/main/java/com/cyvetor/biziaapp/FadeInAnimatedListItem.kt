package com.cyvetor.biziaapp

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

// Fade the list item in with a 200ms animation
internal suspend fun fadeInAnimatedListItem(alpha: Animatable<Float, AnimationVector1D>) {
    // Animates from alpha's current value, so callers set the starting opacity; suspends until
    // done or cancelled.
    alpha.animateTo(1f, animationSpec = tween(durationMillis = 200))
}
