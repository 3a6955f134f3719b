/*
 * Maps each Preferences snapshot to the app-lock flag and passes it downstream, treating a missing
 * key as false.
 */
package com.cyvetor.biziaapp

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class AppLockEnabledCollector(
    private val downstream: FlowCollector<Boolean>
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        downstream.emit(value[KEY_APP_LOCK_ENABLED] ?: false)
    }
}
