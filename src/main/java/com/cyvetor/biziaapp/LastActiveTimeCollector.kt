/*
 * Maps each Preferences snapshot to the stored last-active Long and passes it downstream, sending
 * 0L when the key is missing.
 */
package com.cyvetor.biziaapp

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class LastActiveTimeCollector(
    private val downstream: FlowCollector<Long>
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        downstream.emit(value[KEY_LAST_ACTIVE] ?: 0L)
    }
}
