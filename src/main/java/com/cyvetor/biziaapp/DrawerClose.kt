/*
 * Suspends until the Material 3 drawer finishes animating to closed.
 */
package com.cyvetor.biziaapp

import androidx.compose.material3.DrawerState

suspend fun closeDrawer(drawerState: DrawerState) {
    drawerState.close()
}
