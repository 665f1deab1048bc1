/*
 * Reads and writes one temperature history sample. The serializer splits a flat JSON object into
 * the "time" value and the component objects beside it, and joins them again when writing. It
 * needs a JSON decoder or encoder because of the casts.
 */
package de.norlevo.octoapp.engine.octoprint.serializer

import de.norlevo.octoapp.engine.framework.json.InstantSerializer
import de.norlevo.octoapp.engine.octoprint.dto.event.OctoHistoricTemperatureData
import de.norlevo.octoapp.engine.octoprint.dto.printer.OctoComponentTemperature
import kotlinx.serialization.KSerializer
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonEncoder
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject

/**
 * One temperature sample as OctoPrint sends it: the time in epoch seconds under "time" and each
 * component ("tool0", "bed", ...) as an object beside it.
 */
object OctoHistoricTemperatureDataSerializer : KSerializer<OctoHistoricTemperatureData> {
    /**
     * A plain object descriptor is used, as the component keys vary from printer to printer.
     */
    override val descriptor = JsonObject.serializer().descriptor

    override fun deserialize(decoder: Decoder): OctoHistoricTemperatureData {
        val json = (decoder as JsonDecoder).json
        val obj = decoder.decodeJsonElement().jsonObject
        // A missing "time" makes getValue throw. Siblings that are not objects are dropped:
        // {"time":1000,"bed":{...},"x":5} yields only the "bed" component.
        return OctoHistoricTemperatureData(
            time = json.decodeFromJsonElement(InstantSerializer, obj.getValue("time")),
            components = obj.filter { (key, value) -> key != "time" && value is JsonObject }.mapValues { (_, value) ->
                json.decodeFromJsonElement(OctoComponentTemperature.serializer(), value)
            },
        )
    }

    override fun serialize(encoder: Encoder, value: OctoHistoricTemperatureData) {
        val json = (encoder as JsonEncoder).json
        encoder.encodeJsonElement(buildJsonObject {
            // "time" is written first and the components follow in map order.
            put("time", json.encodeToJsonElement(InstantSerializer, value.time))
            value.components.forEach { (key, component) ->
                put(key, json.encodeToJsonElement(OctoComponentTemperature.serializer(), component))
            }
        })
    }
}
