/*
 * Routes each incoming Moonraker message to a concrete MoonrakerIncomingMessage subtype by
 * inspecting the raw JSON object before decoding it. An object carrying an "id" is decoded as
 * MoonrakerUnparsedRpcResponse; otherwise the "method" string picks one of the notification
 * serializers, and anything unrecognized, including an object with neither key, becomes
 * MoonrakerIncomingMessage.Unknown. Each branch decodes the whole object again through engineJson,
 * so the chosen type sees every field, "method" included. Only decoding exists here, as this is a
 * DeserializationStrategy rather than a KSerializer.
 */
package de.norlevo.octoapp.engine.moonraker.serializer

import de.norlevo.octoapp.engine.framework.json.engineJson
import de.norlevo.octoapp.engine.moonraker.dto.incoming.MoonrakerIncomingMessage
import de.norlevo.octoapp.engine.moonraker.dto.incoming.MoonrakerNotifyFileListChange
import de.norlevo.octoapp.engine.moonraker.dto.incoming.MoonrakerNotifyGcodeResponse
import de.norlevo.octoapp.engine.moonraker.dto.incoming.MoonrakerNotifyHistoryChange
import de.norlevo.octoapp.engine.moonraker.dto.incoming.MoonrakerNotifyKlippyDisconnected
import de.norlevo.octoapp.engine.moonraker.dto.incoming.MoonrakerNotifyKlippyReady
import de.norlevo.octoapp.engine.moonraker.dto.incoming.MoonrakerNotifyKlippyShutdown
import de.norlevo.octoapp.engine.moonraker.dto.incoming.MoonrakerNotifyServiceStateChange
import de.norlevo.octoapp.engine.moonraker.dto.incoming.MoonrakerNotifyStatus
import de.norlevo.octoapp.engine.moonraker.dto.incoming.MoonrakerProcStateUpdate
import de.norlevo.octoapp.engine.moonraker.dto.incoming.MoonrakerUnparsedRpcResponse
import de.norlevo.octoapp.engine.moonraker.dto.incoming.MoonrakerWebcamChange
import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

internal class MoonrakerIncomingMessageSerializer : DeserializationStrategy<MoonrakerIncomingMessage> {
    override fun deserialize(decoder: Decoder): MoonrakerIncomingMessage {
        // The cast throws ClassCastException if this strategy is used with a non-JSON format.
        decoder as JsonDecoder
        val the = decoder.decodeJsonElement().jsonObject
        return when {
            // The "id" check comes first, so an object with both "id" and "method" is always
            // treated as a response, never as a notification.
            the.containsKey("id") -> engineJson.decodeFromJsonElement(MoonrakerUnparsedRpcResponse.serializer(), the)
            // The !! cannot fail because containsKey was just checked. A JSON null value is still
            // a JsonPrimitive whose content is the string "null", so it falls to Unknown, while an
            // object or array there makes jsonPrimitive throw.
            the.containsKey("method") -> when (the["method"]!!.jsonPrimitive.content) {
                "notify_service_state_changed" -> engineJson.decodeFromJsonElement(MoonrakerNotifyServiceStateChange.serializer(), the)
                "notify_status_update" -> engineJson.decodeFromJsonElement(MoonrakerNotifyStatus.serializer(), the)
                "notify_webcams_changed" -> engineJson.decodeFromJsonElement(MoonrakerWebcamChange.serializer(), the)
                "notify_history_changed" -> engineJson.decodeFromJsonElement(MoonrakerNotifyHistoryChange.serializer(), the)
                "notify_gcode_response" -> engineJson.decodeFromJsonElement(MoonrakerNotifyGcodeResponse.serializer(), the)
                "notify_proc_stat_update" -> engineJson.decodeFromJsonElement(MoonrakerProcStateUpdate.serializer(), the)
                "notify_filelist_changed" -> engineJson.decodeFromJsonElement(MoonrakerNotifyFileListChange.serializer(), the)
                "notify_klippy_ready" -> engineJson.decodeFromJsonElement(MoonrakerNotifyKlippyReady.serializer(), the)
                "notify_klippy_disconnected" -> engineJson.decodeFromJsonElement(MoonrakerNotifyKlippyDisconnected.serializer(), the)
                "notify_klippy_shutdown" -> engineJson.decodeFromJsonElement(MoonrakerNotifyKlippyShutdown.serializer(), the)
                else -> MoonrakerIncomingMessage.Unknown
            }

            else -> MoonrakerIncomingMessage.Unknown
        }
    }

    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("MoonrakerRpcRequest.Params", PrimitiveKind.STRING)
}
