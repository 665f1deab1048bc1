/*
 * Fetches Moonraker's server.info result and decodes it into a MoonrakerServerInfo, never
 * returning null.
 */
package de.norlevo.octoapp.engine.moonraker.api

import de.norlevo.octoapp.engine.moonraker.dto.MoonrakerServerInfo
import de.norlevo.octoapp.engine.moonraker.dto.framework.MoonrakerRpcRequest
import de.norlevo.octoapp.engine.moonraker.serializer.MoonrakerRpcResponseResultSerializer
import io.github.aakira.napier.Napier
import kotlinx.serialization.SerializationException

internal suspend fun MoonrakerSettingsApi.fetchServerInfo(): MoonrakerServerInfo {
    val response = requestHandler.sendRequest(
        MoonrakerRpcRequest(
            params = null,
            method = "server.info",
        ),
        false,
    )
    // A decode failure is logged together with the raw response and then rethrown, so callers
    // receive a SerializationException as well as any error raised by sendRequest itself.
    return try {
        requestHandler.json.decodeFromString(MoonrakerRpcResponseResultSerializer(MoonrakerServerInfo::class), response)
    } catch (e: SerializationException) {
        Napier.e("Failed to decode response: $response", e, "MoonrakerRequestHandler")
        throw e
    }
}
