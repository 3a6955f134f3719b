package com.cyvetor.biziaapp

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.cyvetor.biziaapp.ui.theme.BIziaAppTheme

// Shared composable lambdas used by the screens in MainActivity.kt and ProfileScreen.kt.
internal object ComposableSingletonsMainActivity {
    private val rootSurface: @Composable () -> Unit

    val themedRoot: @Composable () -> Unit

    private val rootContent: @Composable () -> Unit

    internal val logOutButtonText: @Composable RowScope.() -> Unit

    private val retryText: @Composable RowScope.() -> Unit

    private val howItWorksText: @Composable () -> Unit

    private val howItWorksIcon: @Composable () -> Unit

    internal val logOutText: @Composable () -> Unit

    internal val logOutIcon: @Composable () -> Unit

    /**
     * Each value is built once in this object, so callers get the same lambda instance every time
     * they read it.
     */
    init {
        // The Surface reads rootContent only when it composes, after init has finished, so
        // that field can be assigned further down without being read while unset.
        rootSurface = {
            Surface(
                modifier = Modifier.fillMaxSize(),
                color = MaterialTheme.colorScheme.background,
                content = rootContent
            )
        }
        // The theme must be the outer layer: the Surface reads MaterialTheme.colorScheme, which
        // takes its colours from the nearest enclosing theme.
        themedRoot = {
            BIziaAppTheme(content = rootSurface)
        }
        rootContent = {
            BiziaRoot()
        }
        // RowScope receivers let these labels go into row-based content slots.
        logOutButtonText = {
            Text("Log Out")
        }
        retryText = {
            Text("Retry")
        }
        howItWorksText = {
            Text("How it works")
        }
        // The icon's content description repeats the label text, so screen readers announce the
        // same action.
        howItWorksIcon = {
            Icon(Icons.Default.Info, "How it works")
        }
        logOutText = {
            Text("Log out")
        }
        logOutIcon = {
            Icon(Icons.Default.Lock, "Log out")
        }
    }
}
