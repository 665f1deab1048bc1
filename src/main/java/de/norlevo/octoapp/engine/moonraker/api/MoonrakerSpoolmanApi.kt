/*
 * Connects the shared Spoolman spool API to a Moonraker server. Spool lists and the active spool
 * are fetched as JSON-RPC calls through the request handler. The tool index comes from the latest
 * status snapshot held by the event handler. Every RPC call goes through one private helper, which
 * skips decoding when the caller expects Unit.
 */
package de.norlevo.octoapp.engine.moonraker.api

import de.norlevo.octoapp.engine.api.BaseMoonrakerSpoolmanApi
import de.norlevo.octoapp.engine.dto.SpoolmanSpool
import de.norlevo.octoapp.engine.models.UniqueId
import de.norlevo.octoapp.engine.moonraker.connection.MoonrakerEventHandler
import de.norlevo.octoapp.engine.moonraker.connection.MoonrakerRequestHandler
import de.norlevo.octoapp.engine.moonraker.dto.MoonrakerExtruder
import de.norlevo.octoapp.engine.moonraker.dto.MoonrakerSpoolmanActiveSpool
import de.norlevo.octoapp.engine.moonraker.dto.MoonrakerSpoolmanProxyResponse
import de.norlevo.octoapp.engine.moonraker.dto.framework.MoonrakerRpcRequest
import de.norlevo.octoapp.engine.moonraker.dto.params.MoonrakerRpcParams
import de.norlevo.octoapp.engine.moonraker.dto.params.MoonrakerSpoolmanProxyParams
import de.norlevo.octoapp.engine.moonraker.dto.params.MoonrakerSpoolmanSelectSpoolParams
import de.norlevo.octoapp.engine.moonraker.serializer.MoonrakerRpcResponseResultSerializer
import io.github.aakira.napier.Napier
import kotlinx.serialization.SerializationException

class MoonrakerSpoolmanApi(
    private val requestHandler: MoonrakerRequestHandler,
    private val eventHandler: MoonrakerEventHandler,
) : BaseMoonrakerSpoolmanApi() {

    /**
     * The index is the component's position among the status keys whose values are extruders,
     * sorted by name; for keys extruder and extruder1, extruder1 gets 1. The result is -1 when
     * there is no status yet or the component is not among them.
     */
    override suspend fun getToolIndex(extruderComponent: String) = eventHandler.status.value
        ?.items
        ?.filterValues { it is MoonrakerExtruder }
        ?.keys
        ?.sorted()
        ?.indexOf(extruderComponent) ?: -1

    override suspend fun loadSelection(): Map<String, Int?> {
        val current = sendRequest<MoonrakerSpoolmanActiveSpool>(method = "server.spoolman.get_spool_id")
        // The selection is reported under the single fixed key "extruder", and a null spool id
        // means no spool is active.
        return mapOf("extruder" to current.spoolId)
    }

    override suspend fun loadSpools(): List<SpoolmanSpool> {
        val response = sendRequest<MoonrakerSpoolmanProxyResponse>(
            method = "server.spoolman.proxy",
            params = MoonrakerSpoolmanProxyParams(true, "GET", "/v1/spool"),
        )
        // A proxy error becomes an exception carrying Spoolman's message and status code.
        response.error?.let {
            throw Exception("Got error from Spoolman Proxy: ${it.message} (${it.statusCode})")
        }
        // A reply with neither an error nor a body yields an empty list.
        return response.response ?: emptyList()
    }

    override suspend fun activateMaterial(uniqueMaterialId: UniqueId, extruderComponent: String) {
        sendRequest<Unit>(
            method = "server.spoolman.post_spool_id",
            params = MoonrakerSpoolmanSelectSpoolParams(uniqueMaterialId.id.toIntOrNull()),
        )
    }

    // Sends the RPC request and decodes the "result" field of the response, unless no result is expected
    private suspend inline fun <reified T : Any> sendRequest(method: String, params: MoonrakerRpcParams? = null): T {
        val response = requestHandler.sendRequest(MoonrakerRpcRequest(params, method), false)
        // For Unit, the response is never parsed, so only failures raised by the request handler
        // reach the caller.
        if (T::class == Unit::class) {
            @Suppress("UNCHECKED_CAST")
            return Unit as T
        }

        return try {
            requestHandler.json.decodeFromString(MoonrakerRpcResponseResultSerializer(T::class), response)
        } catch (e: SerializationException) {
            // Decoding failures are logged with the raw response, then rethrown unchanged.
            Napier.e("Failed to decode response: $response", e, "MoonrakerRequestHandler")
            throw e
        }
    }
}
