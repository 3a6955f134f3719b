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

// Shared composable lambdas used by the screens in MainActivity.kt.
internal object ComposableSingletonsMainActivityKt {
    private val lambda_186126427: @Composable () -> Unit

    val lambda_1486930580: @Composable () -> Unit

    private val lambda_2126264736: @Composable () -> Unit

    private val lambda_311502143: @Composable RowScope.() -> Unit

    private val lambda_1078182915: @Composable RowScope.() -> Unit

    private val lambda_1722387909: @Composable () -> Unit

    private val lambda_1954317001: @Composable () -> Unit

    private val lambda_1015498884: @Composable () -> Unit

    private val lambda_1469940864: @Composable () -> Unit

    /**
     * Each value is built once in this object, so callers get the same lambda instance every time
     * they read it.
     */
    init {
        // The Surface reads lambda_2126264736 only when it composes, after init has finished, so
        // that field can be assigned further down without being read while unset.
        lambda_186126427 = {
            Surface(
                modifier = Modifier.fillMaxSize(1.0f),
                color = MaterialTheme.colorScheme.background,
                content = ComposableSingletonsMainActivityKt.lambda_2126264736
            )
        }
        // The theme must be the outer layer: the Surface reads MaterialTheme.colorScheme, which
        // takes its colours from the nearest enclosing theme.
        lambda_1486930580 = {
            BIziaAppTheme(content = ComposableSingletonsMainActivityKt.lambda_186126427)
        }
        lambda_2126264736 = {
            BiziaRoot()
        }
        // RowScope receivers let these labels go into row-based content slots.
        lambda_311502143 = {
            Text("Log Out")
        }
        lambda_1078182915 = {
            Text("Retry")
        }
        lambda_1722387909 = {
            Text("How it works")
        }
        // The icon's content description repeats the label text, so screen readers announce the
        // same action.
        lambda_1954317001 = {
            Icon(Icons.Default.Info, "How it works")
        }
        lambda_1015498884 = {
            Text("Log out")
        }
        lambda_1469940864 = {
            Icon(Icons.Default.Lock, "Log out")
        }
    }

    internal val `lambda$-1015498884`: @Composable () -> Unit
        get() {
            return lambda_1015498884
        }

    internal val `lambda$-1469940864`: @Composable () -> Unit
        get() {
            return lambda_1469940864
        }

    internal val `lambda$-2126264736`: @Composable () -> Unit
        get() {
            return lambda_2126264736
        }

    internal val `lambda$-311502143`: @Composable RowScope.() -> Unit
        get() {
            return lambda_311502143
        }

    internal val `lambda$1078182915`: @Composable RowScope.() -> Unit
        get() {
            return lambda_1078182915
        }

    internal val `lambda$1486930580`: @Composable () -> Unit
        get() {
            return lambda_1486930580
        }

    internal val `lambda$1722387909`: @Composable () -> Unit
        get() {
            return lambda_1722387909
        }

    internal val `lambda$186126427`: @Composable () -> Unit
        get() {
            return lambda_186126427
        }

    internal val `lambda$1954317001`: @Composable () -> Unit
        get() {
            return lambda_1954317001
        }
}
