/*
 * Reads the "mainsail" namespace from the Moonraker server database and turns it into a
 * MoonrakerMainsailDatabase. Decoding runs in two stages. First, the request handler's Json
 * unwraps the raw RPC response into a MoonrakerDatabaseItem. Then engineJson decodes that item's
 * value into the typed database.
 */
package de.norlevo.octoapp.engine.moonraker.api

import de.norlevo.octoapp.engine.framework.json.engineJson
import de.norlevo.octoapp.engine.moonraker.dto.MoonrakerDatabaseItem
import de.norlevo.octoapp.engine.moonraker.dto.MoonrakerMainsailDatabase
import de.norlevo.octoapp.engine.moonraker.dto.framework.MoonrakerRpcRequest
import de.norlevo.octoapp.engine.moonraker.dto.params.MoonrakerServerDatabaseGetItemParams
import de.norlevo.octoapp.engine.moonraker.exception.MoonrakerDatabaseNamespaceNotFoundException
import de.norlevo.octoapp.engine.moonraker.serializer.MoonrakerRpcResponseResultSerializer
import io.github.aakira.napier.Napier
import kotlinx.serialization.SerializationException

/**
 * Returns null when the namespace does not exist or when either decoding stage fails; any other
 * exception from sendRequest reaches the caller.
 */
internal suspend fun MoonrakerSettingsApi.fetchMainsailDatabase(): MoonrakerMainsailDatabase? {
    val database = "mainsail"
    return try {
        val response = requestHandler.sendRequest(
            MoonrakerRpcRequest(
                method = "server.database.get_item",
                params = MoonrakerServerDatabaseGetItemParams(
                    namespace = database
                )
            ),
            false,
        )
        // The inner catch only adds the raw response text to the log. The rethrown
        // SerializationException is caught again by the outer handler, so the failure is logged
        // twice and the function returns null rather than throwing.
        val item = try {
            requestHandler.json.decodeFromString(MoonrakerRpcResponseResultSerializer(MoonrakerDatabaseItem::class), response)
        } catch (e: SerializationException) {
            Napier.e("Failed to decode response: $response", e, "MoonrakerRequestHandler")
            throw e
        }
        engineJson.decodeFromJsonElement(
            MoonrakerMainsailDatabase.serializer(),
            item.value
        )
    } catch (e: MoonrakerDatabaseNamespaceNotFoundException) {
        // The namespace does not exist
        null
    } catch (e: SerializationException) {
        Napier.e("Failed to deserialize database $database", e, logTag)
        null
    }
}
