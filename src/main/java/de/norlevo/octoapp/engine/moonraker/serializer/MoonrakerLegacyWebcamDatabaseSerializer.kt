/*
 * Decodes a JSON object of webcam entries into a MoonrakerLegacyWebcamDatabase, keeping every key
 * and decoding each value separately. A value that fails to decode is logged through Napier and
 * stored as null under its key, so one malformed entry doesn't discard the rest. Encoding always
 * throws.
 */
package de.norlevo.octoapp.engine.moonraker.serializer

import de.norlevo.octoapp.engine.moonraker.dto.MoonrakerLegacyWebcamDatabase
import io.github.aakira.napier.Napier
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.jsonObject

internal class MoonrakerLegacyWebcamDatabaseSerializer : KSerializer<MoonrakerLegacyWebcamDatabase> {

    private val tag = "MoonrakerLegacyWebcamDatabaseSerializer"

    override fun deserialize(decoder: Decoder): MoonrakerLegacyWebcamDatabase {
        decoder as JsonDecoder
        // Example: {"a": valid webcam, "b": 5} yields a map of "a" to a Webcam and "b" to null.
        val map = decoder.decodeJsonElement().jsonObject.mapValues {
            try {
                // Uses decoder.json rather than engineJson, so the settings of the Json instance
                // running this decode apply.
                decoder.json.decodeFromJsonElement<MoonrakerLegacyWebcamDatabase.Webcam>(it.value)
            } catch (e: Exception) {
                Napier.e(tag = tag, throwable = e, message = "Failed to deserialize webcam")
                null
            }
        }
        return MoonrakerLegacyWebcamDatabase(webcams = map)
    }

    override fun serialize(encoder: Encoder, value: MoonrakerLegacyWebcamDatabase) {
        throw UnsupportedOperationException("Can't serialize")
    }

    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("MoonrakerLegacyWebcamDatabase", PrimitiveKind.STRING)
}
