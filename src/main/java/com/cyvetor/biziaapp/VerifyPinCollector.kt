/*
 * Behaves exactly like PinHashCollector: reads KEY_PIN_HASH from each snapshot and sends an empty
 * string downstream when it is absent.
 */
package com.cyvetor.biziaapp

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class VerifyPinCollector(
    private val downstream: FlowCollector<String>
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        downstream.emit(value[KEY_PIN_HASH] ?: "")
    }
}
