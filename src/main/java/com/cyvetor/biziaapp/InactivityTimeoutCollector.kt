package com.cyvetor.biziaapp

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

/**
 * Turns each preferences snapshot into the timeout value emitted downstream.
 */
class InactivityTimeoutCollector(
    private val collector: FlowCollector<Long>
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // Falls back to 5 minutes (in milliseconds) when no timeout is stored
        collector.emit(value[KEY_INACTIVITY_TIMEOUT] ?: 300000L)
    }
}
