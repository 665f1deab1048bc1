/*
 * Decodes a Moonraker status notification whose "params" is an array: the first element an object
 * of printer status items, the second the event time in seconds. The "jsonrpc" and "method" fields
 * are copied as strings, the status object is decoded through engineJson into StatusItems, and the
 * time becomes an Instant. Any missing piece aborts the whole decode. Encoding always throws.
 */
package de.norlevo.octoapp.engine.moonraker.serializer

import de.norlevo.octoapp.engine.framework.fromEpochSeconds
import de.norlevo.octoapp.engine.framework.json.engineJson
import de.norlevo.octoapp.engine.moonraker.dto.MoonrakerPrinterObjectsQuery
import de.norlevo.octoapp.engine.moonraker.dto.incoming.MoonrakerNotifyStatus
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.double
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlin.time.Instant

internal class MoonrakerNotifyStatusSerializer : KSerializer<MoonrakerNotifyStatus> {

    private val tag = "MoonrakerNotifyStatusSerializer"

    override fun deserialize(decoder: Decoder): MoonrakerNotifyStatus {
        decoder as JsonDecoder
        val the = decoder.decodeJsonElement().jsonObject

        // A missing key throws, but a JSON null value passes, because its content is the string
        // "null".
        val jsonrpc = the["jsonrpc"]?.jsonPrimitive?.content ?: throw IllegalArgumentException("Missing jsonrpc")
        val method = the["method"]?.jsonPrimitive?.content ?: throw IllegalArgumentException("Missing method")
        // The elvis only covers a missing key; an empty "params" array makes get(0) throw
        // IndexOutOfBoundsException instead.
        val items = the["params"]?.jsonArray?.get(0)?.jsonObject ?: throw IllegalArgumentException("Missing params")
        // With a one-element "params" array, index 1 throws IndexOutOfBoundsException, and a
        // non-numeric value makes double throw. Fractional seconds are kept and handed to
        // fromEpochSeconds as a Double.
        val eventTimeSeconds = the["params"]?.jsonArray?.get(1)?.jsonPrimitive?.double ?: throw IllegalArgumentException("Missing event time")
        return MoonrakerNotifyStatus(
            jsonrpc = jsonrpc,
            method = method,
            items = engineJson.decodeFromJsonElement(MoonrakerPrinterObjectsQuery.StatusItems.serializer(), items),
            eventTime = Instant.fromEpochSeconds(eventTimeSeconds),
        )
    }

    override fun serialize(encoder: Encoder, value: MoonrakerNotifyStatus) {
        throw UnsupportedOperationException("Can't serialize")
    }

    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("MoonrakerNotifyStatus", PrimitiveKind.STRING)
}
