/*
 * Suspending wrapper that passes the given context straight to updateLastActiveTime.
 */
package com.cyvetor.biziaapp

import android.content.Context

suspend fun updateActiveTimeFromRoot(context: Context) {
    updateLastActiveTime(context)
}
