/*
 * Lets a lifecycle observer be returned from a DisposableEffect, so it is detached when the effect
 * is disposed.
 */
package com.cyvetor.biziaapp

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

// Helper class to encapsulate the LifecycleObserver for DisposableEffect
class LifecycleObserverDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver
) : DisposableEffectResult {
    /**
     * Removes the exact instance that was registered, so the caller must pass that same observer.
     */
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
