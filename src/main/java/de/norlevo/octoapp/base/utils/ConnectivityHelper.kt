/*
 * Turns Android's default-network callbacks into a flow of a coarse network type: the current type
 * first, then one on each capability change or loss, with repeats dropped. Each collector
 * registers its own callback, which is unregistered when its collection ends.
 */
package de.norlevo.octoapp.base.utils

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.distinctUntilChanged

/**
 * The kind of network the device uses, as it changes.
 */
class ConnectivityHelper(private val context: Context) {

    enum class ConnectivityType { None, Wifi, Cellular, Other }

    val connectivityType: Flow<ConnectivityType> = callbackFlow {
        val manager = context.getSystemService(ConnectivityManager::class.java)
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onCapabilitiesChanged(network: Network, capabilities: NetworkCapabilities) {
                trySend(capabilities.type())
            }

            override fun onLost(network: Network) {
                trySend(ConnectivityType.None)
            }
        }
        // The current state is sent before registering; with no active network the capabilities
        // are null, which gives None.
        trySend(manager.getNetworkCapabilities(manager.activeNetwork).type())
        manager.registerDefaultNetworkCallback(callback)
        awaitClose { manager.unregisterNetworkCallback(callback) }
    }.distinctUntilChanged()

    private fun NetworkCapabilities?.type() = when {
        this == null -> ConnectivityType.None
        // Ethernet counts as Wifi, and Wifi is checked before cellular, so a network with both is
        // Wifi.
        hasTransport(NetworkCapabilities.TRANSPORT_WIFI) || hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> ConnectivityType.Wifi
        hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> ConnectivityType.Cellular
        else -> ConnectivityType.Other
    }
}
