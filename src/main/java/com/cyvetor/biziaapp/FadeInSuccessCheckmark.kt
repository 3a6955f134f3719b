package com.cyvetor.biziaapp

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

// Fade in the checkmark with a 150ms animation
internal suspend fun fadeInSuccessCheckmark(alpha: Animatable<Float, AnimationVector1D>) {
    // Starts from whatever value alpha already holds and suspends until fully opaque or cancelled.
    alpha.animateTo(1f, animationSpec = tween(durationMillis = 150))
}
