/*
 * Exposes whether the device is online as a StateFlow. start sets the first value from the active
 * network, then a default-network callback sets it on availability and loss. Readers see true
 * until start runs, and each call to start registers another callback.
 */
package com.cyvetor.biziaapp

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** Tracks whether the device has a network, started once by BiziaApplication. */
object NetworkMonitor {
    private val online = MutableStateFlow(true)

    fun isOnline(): StateFlow<Boolean> = online

    fun start(context: Context) {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        @Suppress("DEPRECATION")
        online.value = cm.activeNetworkInfo?.isConnected == true
        cm.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) { online.value = true }
            override fun onLost(network: Network) { online.value = false }
        })
    }
}
