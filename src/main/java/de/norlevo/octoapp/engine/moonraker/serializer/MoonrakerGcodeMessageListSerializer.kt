/*
 * Decodes a JSON object holding a "gcode_store" array into a MoonrakerGcodeMessageList by pulling
 * out that array and decoding it with the element type's own serializer through engineJson.
 * Encoding is not supported and always throws.
 */
package de.norlevo.octoapp.engine.moonraker.serializer

import de.norlevo.octoapp.engine.framework.json.engineJson
import de.norlevo.octoapp.engine.moonraker.dto.MoonrakerGcodeMessage
import de.norlevo.octoapp.engine.moonraker.dto.MoonrakerGcodeMessageList
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject

internal class MoonrakerGcodeMessageListSerializer : KSerializer<MoonrakerGcodeMessageList> {
    override fun deserialize(decoder: Decoder): MoonrakerGcodeMessageList {
        decoder as JsonDecoder
        // The top-level element must be a JSON object, and a missing "gcode_store" key throws; an
        // empty array yields an empty message list.
        val arr = decoder.decodeJsonElement().jsonObject["gcode_store"]?.jsonArray ?: throw IllegalArgumentException("Missing items")
        return MoonrakerGcodeMessageList(messages = engineJson.decodeFromJsonElement(ListSerializer(MoonrakerGcodeMessage.serializer()), arr))
    }

    override fun serialize(encoder: Encoder, value: MoonrakerGcodeMessageList) {
        throw UnsupportedOperationException("Can't serializer")
    }

    /**
     * A nominal string-kind label only, since deserialize reads the raw JSON element and never
     * consults it.
     */
    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("MoonrakerGcodeMessageList", PrimitiveKind.STRING)
}
