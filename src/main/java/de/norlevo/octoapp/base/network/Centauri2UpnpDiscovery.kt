/*
 * Sets up broadcast discovery of Centauri 2 printers by passing UpnpDiscovery a JSON search
 * payload, the Centauri 2 discovery port, a 3-second timeout and a reply parser. The parser reads
 * the reply's "result" object and turns it into a Service identified by the printer's serial
 * number.
 */
package de.norlevo.octoapp.base.network

import android.content.Context
import de.norlevo.octoapp.engine.centauri2.Constants
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlin.time.Duration.Companion.seconds

/**
 * The tag joins the name with an optional suffix: a suffix of "lan" gives
 * "Centauri2UpnpDiscovery/lan", and null gives just the name.
 */
class Centauri2UpnpDiscovery(
    context: Context,
    tagSuffix: String? = null,
) : UpnpDiscovery(
    tag = listOfNotNull("Centauri2UpnpDiscovery", tagSuffix).joinToString("/"),
    context = context,
    discoveryTimeout = 3.seconds,
    searchPayload = "{\"id\":0,\"method\":7000}",
    port = Constants.Centauri2DiscoveryPort,
    broadcastAddresses = "255.255.255.255",
    parseResponse = { response, address ->
        val jsonResult = Json.decodeFromString(JsonObject.serializer(), response)["result"]?.jsonObject
        val udid = jsonResult?.get("sn")?.jsonPrimitive?.content?.takeIf { it.isNotBlank() }
        val friendlyName = jsonResult?.get("host_name")?.jsonPrimitive?.content?.takeIf { it.isNotBlank() } ?: "Elegoo CC2"

        // Responses without a serial number are not reported as a service
        if (udid != null) {
            // The name is result.host_name when it is non-blank, otherwise "Elegoo CC2". A reply
            // that is not a JSON object makes decodeFromString throw instead of returning null.
            Service(
                address = address,
                udid = udid,
                friendlyName = friendlyName
            )
        } else {
            null
        }
    }
)
