/*
 * Suspending wrapper that passes the given context to updateLastActiveTime.
 */
package com.cyvetor.biziaapp

import android.content.Context

suspend fun updateActiveTimeOnResume(context: Context) {
    updateLastActiveTime(context)
}
