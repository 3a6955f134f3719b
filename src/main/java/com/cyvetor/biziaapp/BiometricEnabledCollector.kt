/*
 * Maps each Preferences snapshot to the biometric flag and passes it downstream, treating a
 * missing key as false.
 */
package com.cyvetor.biziaapp

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class BiometricEnabledCollector(
    private val downstream: FlowCollector<Boolean>
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        downstream.emit(value[KEY_BIOMETRIC_ENABLED] ?: false)
    }
}
