/*
 * Sets up broadcast discovery of Elegoo printers by sending the text probe "M99999" to port 3000
 * with a 3-second timeout. Each JSON reply's "Data" object becomes a Service with no serial
 * number.
 */
package de.norlevo.octoapp.base.network

import android.content.Context
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlin.time.Duration.Companion.seconds

/**
 * The display name uses Data.Name, then Data.MachineName, skipping blank values, and falls back to
 * "Elegoo Printer". A reply without "Data" throws IllegalStateException instead of yielding null.
 */
class CentauriUpnpDiscovery(
    context: Context,
    tagSuffix: String? = null,
) : UpnpDiscovery(
    tag = listOfNotNull("CentauriUpnpDiscovery", tagSuffix).joinToString("/"),
    context = context,
    discoveryTimeout = 3.seconds,
    searchPayload = "M99999",
    port = 3000,
    broadcastAddresses = "255.255.255.255",
    parseResponse = { response, address ->
        val json = Json.decodeFromString(JsonObject.serializer(), response)
        val data = json["Data"]?.jsonObject ?: error("Json parse failed")
        Service(
            address = address,
            friendlyName = data["Name"]?.jsonPrimitive?.content?.takeIf { it.isNotBlank() }
                ?: data["MachineName"]?.jsonPrimitive?.content?.takeIf { it.isNotBlank() }
                ?: "Elegoo Printer",
            udid = null
        )
    }
)
