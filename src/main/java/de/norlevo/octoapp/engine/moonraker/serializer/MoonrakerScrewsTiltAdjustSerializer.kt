/*
 * Reads a screws-tilt-adjust JSON object into MoonrakerScrewsTiltAdjust; serialize always throws.
 * The "results" object is decoded as a nullable map from string keys to Result entries, and
 * "max_deviation" is read as an optional float.
 */
package de.norlevo.octoapp.engine.moonraker.serializer

import de.norlevo.octoapp.engine.moonraker.dto.MoonrakerScrewsTiltAdjust
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.floatOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

internal class MoonrakerScrewsTiltAdjustSerializer : KSerializer<MoonrakerScrewsTiltAdjust> {
    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("MoonrakerScrewsTiltAdjust", PrimitiveKind.STRING)

    override fun serialize(encoder: Encoder, value: MoonrakerScrewsTiltAdjust) {
        throw UnsupportedOperationException("Can't serializer")
    }

    override fun deserialize(decoder: Decoder): MoonrakerScrewsTiltAdjust {
        // From here on the decoder is smart-cast to JsonDecoder, and a decoder from a non-JSON
        // format throws ClassCastException.
        decoder as JsonDecoder
        val map = decoder.decodeJsonElement().jsonObject
        // This early return passes only results, so any max_deviation in the same object is not
        // read.
        if (map["results"] is JsonArray) {
            // Results given as an array instead of an object are treated as absent
            return MoonrakerScrewsTiltAdjust(null)
        }

        // A missing key becomes JsonNull, which the nullable map serializer turns into null
        // instead of failing; for example {"max_deviation": 0.1} gives results = null.
        val results = decoder.json.decodeFromJsonElement(
            MapSerializer(String.serializer(), MoonrakerScrewsTiltAdjust.Result.serializer()).nullable,
            map["results"] ?: JsonNull
        )
        // floatOrNull gives null for non-numeric text or a JSON null, but an object or array value
        // makes jsonPrimitive throw.
        val max = map["max_deviation"]?.jsonPrimitive?.floatOrNull

        return MoonrakerScrewsTiltAdjust(
            results = results,
            maxDeviation = max,
        )
    }
}
