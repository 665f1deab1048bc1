/*
 * Decodes one SockJS "a" frame into OctoPrint message objects. The deserializer unwraps each array
 * entry into an object. decodeMessage dispatches on the entry's single key, and event and plugin
 * bodies go to their own decoders. Bodies are decoded with engineJson, not with the caller's Json
 * instance. Encoding is refused.
 */
package de.norlevo.octoapp.engine.octoprint.serializer

import de.norlevo.octoapp.engine.framework.json.engineJson
import de.norlevo.octoapp.engine.octoprint.dto.event.OctoMessage
import de.norlevo.octoapp.engine.octoprint.dto.message.NgrokPluginMessage
import de.norlevo.octoapp.engine.octoprint.dto.message.OctolapsePluginMessage
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * The messages of one SockJS "a" frame. Each entry is a message object (or that object as a JSON
 * string) keyed by its kind: "connected", "current", "history", "event", "plugin" (Octolapse, ngrok),
 * "reauthRequired"; other
 * kinds become [OctoMessage.UnknownMessage]. Decoding only.
 */
class OctoEventMessageListSerializer : KSerializer<List<OctoMessage>> {
    /**
     * The descriptor describes a list of raw JSON elements, since each entry is inspected by hand
     * rather than through a generated serializer.
     */
    override val descriptor: SerialDescriptor = ListSerializer(JsonElement.serializer()).descriptor

    override fun deserialize(decoder: Decoder): List<OctoMessage> =
        (decoder as JsonDecoder).decodeJsonElement().jsonArray.map { entry ->
            val message = if (entry is JsonPrimitive) engineJson.parseToJsonElement(entry.content).jsonObject else entry.jsonObject
            decodeMessage(message)
        }

    private fun decodeMessage(message: JsonObject): OctoMessage {
        // Only the first key is read, and any further keys are ignored. An empty object becomes an
        // unknown message.
        val (kind, body) = message.entries.firstOrNull() ?: return OctoMessage.UnknownMessage()
        // Kind names are matched exactly. "history" carries the same shape as "current" and is
        // only marked as history afterwards.
        return when (kind) {
            "connected" -> engineJson.decodeFromJsonElement(OctoMessage.Connected.serializer(), body)
            "current" -> engineJson.decodeFromJsonElement(OctoMessage.Current.serializer(), body)
            "history" -> engineJson.decodeFromJsonElement(OctoMessage.Current.serializer(), body).copy(isHistoryMessage = true)
            "reauthRequired" -> OctoMessage.ReAuthRequired()
            "event" -> decodeEvent(body.jsonObject)
            "plugin" -> decodePlugin(body.jsonObject)
            else -> OctoMessage.UnknownMessage()
        }
    }

    private fun decodePlugin(plugin: JsonObject): OctoMessage {
        // A plugin message without a data object is unknown, whatever plugin sent it.
        val data = plugin["data"] as? JsonObject ?: return OctoMessage.UnknownMessage()
        // The plugin's name comes from its "plugin" field. A missing name falls through to
        // unknown.
        return when (plugin["plugin"]?.jsonPrimitive?.content) {
            "octolapse" -> engineJson.decodeFromJsonElement(OctolapsePluginMessage.serializer(), data)
            "ngrok" -> engineJson.decodeFromJsonElement(NgrokPluginMessage.serializer(), data)
            else -> OctoMessage.UnknownMessage()
        }
    }

    private fun decodeEvent(event: JsonObject): OctoMessage.Event {
        // A missing type becomes the empty string, which ends up as Event.Unknown("").
        val type = event["type"]?.jsonPrimitive?.content ?: ""
        // A payload that is missing or not an object is replaced by an empty object. The payload
        // decoders below then see no fields at all.
        val payload = event["payload"]?.takeIf { it is JsonObject } ?: JsonObject(emptyMap())
        // Here "Connected" is the printer's serial connection event, mapped to PrinterConnected.
        // It is not the top-level "connected" message handled in decodeMessage.
        return when (type) {
            "SettingsUpdated" -> engineJson.decodeFromJsonElement(OctoMessage.Event.SettingsUpdated.serializer(), payload)
            "Connecting" -> OctoMessage.Event.Connecting
            "Disconnected" -> OctoMessage.Event.Disconnected
            "Connected" -> engineJson.decodeFromJsonElement(OctoMessage.Event.PrinterConnected.serializer(), payload)
            "PrinterStateChanged" -> OctoMessage.Event.PrinterStateChanged
            "MovieDone" -> OctoMessage.Event.MovieDone
            "MovieFailed" -> OctoMessage.Event.MovieFailed
            "MovieRendering" -> OctoMessage.Event.MovieRendering
            "PrinterProfileModified" -> OctoMessage.Event.PrinterProfileModified
            "PrintCancelled" -> OctoMessage.Event.PrintCancelled
            "PrintDone" -> OctoMessage.Event.PrintDone
            "PrintCancelling" -> OctoMessage.Event.PrintCancelling
            "PrintFailed" -> OctoMessage.Event.PrintFailed
            "PrintPaused" -> OctoMessage.Event.PrintPaused
            "PrintPausing" -> OctoMessage.Event.PrintPausing
            "PrintResumed" -> OctoMessage.Event.PrintResumed
            "PrintStarted" -> OctoMessage.Event.PrintStarted
            "UpdatedFiles" -> OctoMessage.Event.UpdatedFiles
            "FileSelected" -> engineJson.decodeFromJsonElement(OctoMessage.Event.FileSelected.serializer(), payload)
            "FirmwareData" -> engineJson.decodeFromJsonElement(OctoMessage.Event.FirmwareData.serializer(), payload)
            else -> OctoMessage.Event.Unknown(type)
        }
    }

    /**
     * Any attempt to encode throws UnsupportedOperationException.
     */
    override fun serialize(encoder: Encoder, value: List<OctoMessage>) = throw UnsupportedOperationException("Messages are only received")
}
