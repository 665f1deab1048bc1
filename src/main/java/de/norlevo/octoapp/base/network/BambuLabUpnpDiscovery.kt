package de.norlevo.octoapp.base.network

import android.content.Context
import kotlin.time.Duration.Companion.seconds

/**
 * Asks for Bambu Lab printers by SSDP broadcast to port 2021. A printer answers with its serial
 * number (USN) and name (DevName.bambu.com).
 */
class BambuLabUpnpDiscovery(
    context: Context,
) : UpnpDiscovery(
    tag = "BambuLabUpnpDiscovery",
    context = context,
    discoveryTimeout = 3.seconds,
    searchPayload = "M-SEARCH * HTTP/1.1\r\nHOST: 239.255.255.250:1990\r\nMAN: \"ssdp:discover\"\r\nMX: 2\r\nST: urn:bambulab-com:device:3dprinter:1\r\n\r\n",
    port = 2021,
    broadcastAddresses = "255.255.255.255",
    parseResponse = { response, address ->
        if (response.contains("bambulab", ignoreCase = true)) {
            UpnpDiscovery.Service(
                address = address,
                udid = header(response, "USN"),
                friendlyName = header(response, "DevName.bambu.com")?.takeIf { it.isNotBlank() },
            )
        } else {
            null
        }
    }
)
