/*
 * Finds OctoPrint through a generic SSDP root-device search and keeps only replies that mention
 * OctoPrint, in any case.
 */
package de.norlevo.octoapp.base.network

import android.content.Context
import kotlin.time.Duration.Companion.seconds

/**
 * Asks the UPnP devices of the network (SSDP on 239.255.255.250:1900) and keeps those whose reply
 * names OctoPrint.
 */
class OctoPrintUpnpDiscovery(
    context: Context,
) : UpnpDiscovery(
    tag = "OctoPrintUpnpDiscovery",
    context = context,
    discoveryTimeout = 3.seconds,
    searchPayload = "M-SEARCH * HTTP/1.1\r\nHOST: 239.255.255.250:1900\r\nMAN: \"ssdp:discover\"\r\nMX: 2\r\nST: upnp:rootdevice\r\n\r\n",
    port = 1900,
    broadcastAddresses = "239.255.255.250",
    parseResponse = { response, address ->
        if (response.contains("OctoPrint", ignoreCase = true)) {
            // The udid is the USN with "uuid:" and everything from "::" on removed; for example,
            // "uuid:abc::upnp:rootdevice" gives "abc".
            UpnpDiscovery.Service(
                address = address,
                udid = header(response, "USN")?.removePrefix("uuid:")?.substringBefore("::"),
                friendlyName = null,
            )
        } else {
            // UpnpDiscovery skips null replies, so other UPnP devices are never reported.
            null
        }
    }
)
