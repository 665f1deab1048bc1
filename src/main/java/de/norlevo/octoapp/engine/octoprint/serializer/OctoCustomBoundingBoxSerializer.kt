/*
 * Reads a printer profile's custom bounding box. It accepts either an object or any other JSON
 * value, and writes a missing box back out as false, so a box survives a round trip. It works only
 * with JSON encoders and decoders, because of the casts.
 */
package de.norlevo.octoapp.engine.octoprint.serializer

import de.norlevo.octoapp.engine.octoprint.dto.printer.OctoPrinterProfile
import kotlinx.serialization.KSerializer
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonEncoder
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * OctoPrint sends false instead of a custom box when the profile has none.
 */
object OctoCustomBoundingBoxSerializer : KSerializer<OctoPrinterProfile.CustomBox?> {
    override val descriptor = OctoPrinterProfile.CustomBox.serializer().descriptor

    override fun deserialize(decoder: Decoder): OctoPrinterProfile.CustomBox? {
        // Any element that is not an object, such as false or null, decodes to null.
        val element = (decoder as JsonDecoder).decodeJsonElement() as? JsonObject ?: return null
        return decoder.json.decodeFromJsonElement(OctoPrinterProfile.CustomBox.serializer(), element)
    }

    override fun serialize(encoder: Encoder, value: OctoPrinterProfile.CustomBox?) {
        val json = (encoder as JsonEncoder).json
        // Null is written as false, so decoding the result gives null again.
        encoder.encodeJsonElement(value?.let { json.encodeToJsonElement(OctoPrinterProfile.CustomBox.serializer(), it) } ?: JsonPrimitive(false))
    }
}
