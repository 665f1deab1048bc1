/*
 * Lists printer object names. It prefers the keys of the status already held by eventHandler and
 * only sends a printer.objects.list request when that status is null or has no items.
 */
package de.norlevo.octoapp.engine.moonraker.api

import de.norlevo.octoapp.engine.moonraker.dto.MoonrakerPrinterObjectList
import de.norlevo.octoapp.engine.moonraker.dto.framework.MoonrakerRpcRequest
import de.norlevo.octoapp.engine.moonraker.serializer.MoonrakerRpcResponseResultSerializer
import io.github.aakira.napier.Napier
import kotlinx.serialization.SerializationException

internal suspend fun MoonrakerSettingsApi.fetchPrinterObjects(): List<String> = eventHandler.status.value
    ?.items?.items?.keys?.toList()?.takeIf { it.isNotEmpty() }
    ?: run {
        val response = requestHandler.sendRequest(
            MoonrakerRpcRequest(
                params = null,
                method = "printer.objects.list",
            ),
            false,
        )
        // A decode failure here is logged and rethrown to the caller with no fallback. If the
        // decoded result's objects is null, the function returns an empty list.
        try {
            requestHandler.json.decodeFromString(MoonrakerRpcResponseResultSerializer(MoonrakerPrinterObjectList::class), response)
        } catch (e: SerializationException) {
            Napier.e("Failed to decode response: $response", e, "MoonrakerRequestHandler")
            throw e
        }
    }.objects
    ?: emptyList()
