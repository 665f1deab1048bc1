/*
 * Runs Android's network service discovery for one service type for a set time and hands each
 * service it can resolve to the callback, with its host, port and attributes. Found services pass
 * from the system listener through a channel into the coroutine, which resolves them one after
 * another. Discovery is stopped when the time runs out or the coroutine is cancelled.
 */
package de.norlevo.octoapp.base.network.dnssd

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import io.github.aakira.napier.Napier
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.time.Duration

/**
 * [DnsSd] through Android's network service discovery.
 */
class AndroidDnsSd(context: Context) : DnsSd {

    private val tag = "AndroidDnsSd"
    private val nsdManager = context.getSystemService(Context.NSD_SERVICE) as NsdManager

    override suspend fun discover(type: String, timeout: Duration, callback: (DnsSd.Service) -> Unit) {
        // The channel is unlimited, so trySend from the listener never fails while the loop is
        // busy resolving.
        val found = Channel<NsdServiceInfo>(Channel.UNLIMITED)
        val listener = object : NsdManager.DiscoveryListener {
            override fun onServiceFound(info: NsdServiceInfo) {
                found.trySend(info)
            }

            override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) =
                Napier.w(tag = tag, message = "Discovery of $serviceType failed: $errorCode")

            override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) = Unit
            override fun onDiscoveryStarted(serviceType: String) = Unit
            override fun onDiscoveryStopped(serviceType: String) = Unit
            override fun onServiceLost(info: NsdServiceInfo) = Unit
        }

        nsdManager.discoverServices(type, NsdManager.PROTOCOL_DNS_SD, listener)
        try {
            // The channel is never closed, so only this timeout ends the loop. Time spent
            // resolving counts toward it.
            withTimeoutOrNull(timeout) {
                for (info in found) {
                    resolve(info)?.let(callback)
                }
            }
        } finally {
            // Stopping in finally ends the system search on timeout, on cancellation and on
            // failure.
            nsdManager.stopServiceDiscovery(listener)
        }
    }

    @Suppress("DEPRECATION")
    private suspend fun resolve(info: NsdServiceInfo): DnsSd.Service? {
        // Capacity 1 holds the single answer of the resolve listener until receive takes it.
        val resolved = Channel<NsdServiceInfo?>(1)
        nsdManager.resolveService(info, object : NsdManager.ResolveListener {
            override fun onServiceResolved(info: NsdServiceInfo) {
                resolved.trySend(info)
            }

            override fun onResolveFailed(info: NsdServiceInfo, errorCode: Int) {
                Napier.w(tag = tag, message = "Resolving ${info.serviceName} failed: $errorCode")
                // Sending null lets receive return instead of waiting forever.
                resolved.trySend(null)
            }
        })
        val result = resolved.receive() ?: return null
        // Android resolves one service at a time
        delay(50)
        // A resolved service without a host address is skipped.
        val host = result.host ?: return null
        // Attribute values are decoded as UTF-8, and an attribute without a value becomes "".
        return DnsSd.Service(
            name = result.serviceName,
            host = host,
            hostname = host.hostName,
            port = result.port,
            attributes = result.attributes.mapValues { (_, value) -> value?.decodeToString().orEmpty() },
        )
    }
}
