/*
 * Searches the network for OctoPrint by DNS-SD for three seconds and reports each service found as
 * a label, an address and a web URL. A Wi-Fi multicast lock is held for the whole search.
 */
package de.norlevo.octoapp.base.network

import android.content.Context
import android.net.wifi.WifiManager
import de.norlevo.octoapp.base.network.dnssd.DnsSd
import java.net.InetAddress
import kotlin.time.Duration.Companion.seconds

/**
 * Finds OctoPrint by its DNS-SD service "_octoprint._tcp"; the web interface is at the "path" the
 * service names.
 */
class OctoPrintDnsSdDiscovery(
    private val context: Context,
    private val dnsSd: DnsSd,
) {

    suspend fun discover(callback: (Service) -> Unit) {
        // Android drops incoming multicast packets unless such a lock is held; without a Wi-Fi
        // manager the search runs without one.
        val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager?
        val lock = wifiManager?.createMulticastLock("OctoPrintDnsSdDiscovery")?.apply { acquire() }
        try {
            dnsSd.discover("_octoprint._tcp", 3.seconds) { service ->
                val path = service.attributes["path"]?.takeIf { it.isNotBlank() } ?: "/"
                callback(
                    Service(
                        label = service.name,
                        host = service.host,
                        webUrl = "http://${service.hostname}:${service.port}$path",
                    )
                )
            }
        } finally {
            // Released in finally, so the lock is freed on cancellation or failure too.
            lock?.release()
        }
    }

    data class Service(
        val label: String,
        val host: InetAddress,
        val webUrl: String,
    )
}
