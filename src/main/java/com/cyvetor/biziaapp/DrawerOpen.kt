/*
 * Suspends until the Material 3 drawer finishes animating to open.
 */
package com.cyvetor.biziaapp

import androidx.compose.material3.DrawerState

suspend fun openDrawer(drawerState: DrawerState) {
    drawerState.open()
}
