package de.norlevo.octoapp.engine.moonraker.api

import de.norlevo.octoapp.engine.api.OctoEverywhereApi
import de.norlevo.octoapp.engine.models.remote.OctoEverywhereStatus
import de.norlevo.octoapp.engine.moonraker.connection.MoonrakerRequestHandler
import de.norlevo.octoapp.engine.moonraker.dto.MoonrakerDatabaseItem
import de.norlevo.octoapp.engine.moonraker.dto.framework.MoonrakerRpcRequest
import de.norlevo.octoapp.engine.moonraker.dto.params.MoonrakerRpcParams
import de.norlevo.octoapp.engine.moonraker.dto.params.MoonrakerServerDatabaseGetItemParams
import de.norlevo.octoapp.engine.moonraker.serializer.MoonrakerRpcResponseResultSerializer
import io.github.aakira.napier.Napier
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * Reads the status that OctoEverywhere publishes in the Moonraker database, from namespace
 * "octoeverywhere" and key "public".
 */
class MoonrakerOctoEverywhereApi(private val requestHandler: MoonrakerRequestHandler) : OctoEverywhereApi {
    override suspend fun getInfo(): OctoEverywhereStatus {
        val method = "server.database.get_item"
        val params: MoonrakerRpcParams = MoonrakerServerDatabaseGetItemParams(
            namespace = "octoeverywhere",
            key = "public",
        )
        val responseString = requestHandler.sendRequest(MoonrakerRpcRequest(params, method), false)
        // If the response does not decode as a database item, the error is logged and rethrown.
        // This differs from the lenient handling of the item's contents below.
        val response = try {
            requestHandler.json.decodeFromString(
                MoonrakerRpcResponseResultSerializer(MoonrakerDatabaseItem::class),
                responseString
            )
        } catch (e: SerializationException) {
            Napier.e(message = "Failed to decode response: $responseString", throwable = e, tag = "MoonrakerRequestHandler")
            throw e
        }

        // Any failure while reading the decoded value is caught here, and an empty
        // OctoEverywhereStatus is returned instead of throwing.
        return try {
            // If the value is not a Map, the cast throws and control goes to the catch below.
            val data = response.value as Map<String, JsonElement>
            // A missing key or a JSON null gives a null field. An entry that is an object or an
            // array makes jsonPrimitive throw, which ends in the empty status.
            OctoEverywhereStatus(
                data["pluginVersion"]?.jsonPrimitive?.contentOrNull,
                data["printerId"]?.jsonPrimitive?.contentOrNull,
            )
        } catch (e: Exception) {
            // Only a message is logged here, without the exception, and the default status with no
            // values is returned.
            Napier.e(tag = "MoonrakerOctoEverywhereApi", message = "Failed to handle database item")
            OctoEverywhereStatus()
        }
    }
}
