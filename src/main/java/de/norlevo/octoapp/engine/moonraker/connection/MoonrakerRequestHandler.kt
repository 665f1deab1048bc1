package de.norlevo.octoapp.engine.moonraker.connection

import de.norlevo.octoapp.engine.moonraker.dto.framework.MoonrakerRpcRequest
import de.norlevo.octoapp.engine.moonraker.dto.params.MoonrakerRpcParams
import kotlinx.serialization.json.Json

/**
 * Sends JSON-RPC requests to Moonraker over the active transport. [sendRequest] returns the raw
 * response, whose "result" the callers decode with [json].
 */
interface MoonrakerRequestHandler {
    val json: Json

    /**
     * True while requests wait for their response, so the connection must stay open.
     */
    val connectionNeeded: Boolean

    suspend fun awaitPendingRequests()

    suspend fun sendRequestIgnoringResult(request: MoonrakerRpcRequest<MoonrakerRpcParams>)

    /**
     * With longTimeout the request may take minutes (e.g. a G-code waiting for a heater).
     */
    suspend fun sendRequest(request: MoonrakerRpcRequest<MoonrakerRpcParams>, longTimeout: Boolean): String
}
