/*
 * Runs five independent discovery loops, four over UPnP and one over DNS-SD, and turns each
 * printer they find into a NetworkService handed to one shared callback. discover switches to the
 * IO dispatcher and launches every loop as a child coroutine. Because withContext waits for all
 * its children, the call suspends until the caller cancels it. Each pass builds a fresh discovery
 * object, so a printer is reported again on every pass. The callback can therefore be called
 * concurrently from several IO threads and must tolerate duplicates.
 */
package de.norlevo.octoapp.base.network

import android.content.Context
import de.norlevo.octoapp.base.data.models.BackendType
import de.norlevo.octoapp.base.data.models.NetworkService
import de.norlevo.octoapp.base.network.dnssd.DnsSd
import de.norlevo.octoapp.sharedcommon.http.framework.toUrl
import io.ktor.http.fullPath
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.time.Duration.Companion.seconds

/**
 * The context goes to every discovery class, while dnsSd is used only by the OctoPrint DNS-SD
 * loop.
 */
class AndroidNetworkServiceDiscovery(
    private val context: Context,
    private val dnsSd: DnsSd,
) : NetworkServiceDiscovery {

    override suspend fun discover(callback: (NetworkService) -> Unit) {
        withContext(Dispatchers.IO) {
            launch {
                // Cancelling the surrounding scope ends each loop either at this check or inside
                // delay, which throws on cancellation.
                while (isActive) {
                    // Builds two URLs, both on fixed port 80: one from the resolved IP address and
                    // one from the hostname reported over UPnP.
                    OctoPrintUpnpDiscovery(context).discover {
                        callback(
                            NetworkService(
                                "OctoPrint via UPnP",
                                it.address.hostName,
                                "http://${it.address.hostAddress}:80/",
                                "http://${it.upnpHostname}:80/",
                                10,
                                NetworkService.Origin.Upnp,
                                BackendType.OctoPrint,
                                false,
                            )
                        )
                    }
                    // Waits before the next pass, so a new discovery object is created about once
                    // a second.
                    delay(1.seconds)
                }
            }

            launch {
                while (isActive) {
                    // The second field uses the numeric address when there is one and falls back
                    // to the host name only when hostAddress is null.
                    BambuLabUpnpDiscovery(context).discover {
                        callback(
                            NetworkService(
                                it.label,
                                it.address.hostAddress ?: it.address.hostName,
                                "mqtt://${it.address.hostAddress}",
                                "mqtt://${it.address.hostAddress}",
                                20,
                                NetworkService.Origin.Upnp,
                                BackendType.Bambu,
                                true,
                            )
                        )
                    }
                    delay(1.seconds)
                }
            }

            launch {
                while (isActive) {
                    CentauriUpnpDiscovery(context).discover {
                        callback(
                            NetworkService(
                                it.label,
                                it.address.hostAddress ?: it.address.hostName,
                                "http://${it.address.hostAddress}",
                                "http://${it.address.hostAddress}",
                                20,
                                NetworkService.Origin.Upnp,
                                BackendType.Centauri,
                                true,
                            )
                        )
                    }
                    delay(1.seconds)
                }
            }

            launch {
                while (isActive) {
                    // This is the only loop that passes the device's UPnP id as an extra
                    // NetworkService argument.
                    Centauri2UpnpDiscovery(context).discover {
                        callback(
                            NetworkService(
                                it.label,
                                it.address.hostAddress ?: it.address.hostName,
                                "http://${it.address.hostAddress}",
                                "http://${it.address.hostAddress}",
                                20,
                                NetworkService.Origin.Upnp,
                                BackendType.Centauri2,
                                true,
                                it.upnpId
                            )
                        )
                    }
                    delay(1.seconds)
                }
            }

            launch {
                while (isActive) {
                    OctoPrintDnsSdDiscovery(context, dnsSd).discover {
                        callback(
                            NetworkService(
                                it.label,
                                it.webUrl.toUrl().host,
                                "http://${it.host.hostAddress}:${it.webUrl.toUrl().port}${it.webUrl.toUrl().fullPath}",
                                it.webUrl,
                                20,
                                NetworkService.Origin.DnsSd,
                                BackendType.OctoPrint,
                                false,
                            )
                        )
                    }
                    // The DNS-SD loop waits two seconds between passes, twice as long as the UPnP
                    // loops.
                    delay(2.seconds)
                }
            }
        }
    }
}
