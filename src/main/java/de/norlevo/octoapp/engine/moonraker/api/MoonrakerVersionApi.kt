/*
 * Fetches server version details by sending a "server.info" RPC through the shared request
 * handler, decoding the reply with that handler's JSON configuration and mapping the result to the
 * engine's VersionInfo model.
 */
package de.norlevo.octoapp.engine.moonraker.api

import de.norlevo.octoapp.engine.api.VersionApi
import de.norlevo.octoapp.engine.models.version.VersionInfo
import de.norlevo.octoapp.engine.moonraker.connection.MoonrakerRequestHandler
import de.norlevo.octoapp.engine.moonraker.dto.MoonrakerServerInfo
import de.norlevo.octoapp.engine.moonraker.dto.framework.MoonrakerRpcRequest
import de.norlevo.octoapp.engine.moonraker.mappers.map
import de.norlevo.octoapp.engine.moonraker.serializer.MoonrakerRpcResponseResultSerializer

import io.github.aakira.napier.Napier

import kotlinx.serialization.SerializationException

class MoonrakerVersionApi(
    private val requestHandler: MoonrakerRequestHandler
) : VersionApi {

    override suspend fun getVersion(): VersionInfo {
        val responseJson = requestHandler.sendRequest(MoonrakerRpcRequest(params = null, method = "server.info"), longTimeout = false)
        val serverInfo = try {
            requestHandler.json.decodeFromString(MoonrakerRpcResponseResultSerializer(MoonrakerServerInfo::class), responseJson)
        } catch (e: SerializationException) {
            // Decode failures are logged together with the raw response text, then rethrown, so
            // callers still receive the original SerializationException.
            Napier.e(message = "Failed to decode response: $responseJson", throwable = e, tag = "MoonrakerRequestHandler")
            throw e
        }
        return serverInfo.map()
    }
}
