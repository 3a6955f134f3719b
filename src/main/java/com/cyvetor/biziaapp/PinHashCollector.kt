/*
 * Maps each Preferences snapshot to the stored PIN hash string and passes it downstream, sending
 * an empty string when the key is missing.
 */
package com.cyvetor.biziaapp

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class PinHashCollector(
    private val downstream: FlowCollector<String>
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        downstream.emit(value[KEY_PIN_HASH] ?: "")
    }
}
