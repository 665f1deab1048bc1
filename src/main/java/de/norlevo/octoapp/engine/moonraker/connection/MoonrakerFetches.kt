/*
 * Helpers that send one JSON-RPC request through a MoonrakerRequestHandler and decode only the
 * response's "result" into a DTO. Every fetch goes through fetchResult, which uses the normal
 * request timeout. The store fetches return null without a request on lightweight connections. The
 * info fetches first use a value held in the ConnectionCache. getConfigFile and getServiceState
 * narrow the decoded result to one part of it.
 */
package de.norlevo.octoapp.engine.moonraker.connection

import de.norlevo.octoapp.engine.moonraker.dto.MoonrakerConfigFile
import de.norlevo.octoapp.engine.moonraker.dto.MoonrakerGcodeMessageList
import de.norlevo.octoapp.engine.moonraker.dto.MoonrakerPowerDevices
import de.norlevo.octoapp.engine.moonraker.dto.MoonrakerPrinterObjectsQuery
import de.norlevo.octoapp.engine.moonraker.dto.MoonrakerServerInfo
import de.norlevo.octoapp.engine.moonraker.dto.MoonrakerSystemInfo
import de.norlevo.octoapp.engine.moonraker.dto.MoonrakerTemperatureStore
import de.norlevo.octoapp.engine.moonraker.dto.framework.MoonrakerRpcRequest
import de.norlevo.octoapp.engine.moonraker.dto.params.MoonrakerPrinterObjectsQueryParams
import de.norlevo.octoapp.engine.moonraker.dto.params.MoonrakerRpcParams
import de.norlevo.octoapp.engine.moonraker.dto.params.MoonrakerServerGcodeStoreParams
import de.norlevo.octoapp.engine.moonraker.serializer.MoonrakerRpcResponseResultSerializer
import io.github.aakira.napier.Napier
import kotlin.reflect.KClass
import kotlinx.serialization.SerializationException

/**
 * Sends the request and decodes the "result" of the response as [type].
 */
internal suspend fun <T : Any> MoonrakerRequestHandler.fetchResult(method: String, params: MoonrakerRpcParams?, type: KClass<T>): T {
    // false is longTimeout, so the transport's normal request timeout applies to every fetch.
    val response = sendRequest(MoonrakerRpcRequest(params = params, method = method), false)
    return try {
        json.decodeFromString(MoonrakerRpcResponseResultSerializer(type), response)
    } catch (e: SerializationException) {
        // The raw response is logged so that an unexpected shape can be seen. The exception is
        // then rethrown unchanged, so callers still fail.
        Napier.e("Failed to decode response: $response", e, "MoonrakerRequestHandler")
        throw e
    }
}

/**
 * The temperature history, not loaded for lightweight connections.
 */
internal suspend fun fetchTemperatureStore(lightweight: Boolean, eventHandler: MoonrakerEventHandler) = if (lightweight) {
    // No request is made here, so callers of a lightweight connection must accept a null store.
    null
} else {
    // No params are sent, so the result holds whatever Moonraker keeps by default.
    eventHandler.requestHandler().fetchResult("server.temperature_store", null, MoonrakerTemperatureStore::class)
}

/**
 * The latest G-code commands and responses, not loaded for lightweight connections.
 */
internal suspend fun fetchGcodeStore(lightweight: Boolean, eventHandler: MoonrakerEventHandler) = if (lightweight) {
    // As with the temperature store, null stands for "not loaded", not for an empty history.
    null
} else {
    // The params object is built with its defaults; the HTTP transport encodes those defaults too.
    eventHandler.requestHandler().fetchResult("server.gcode_store", MoonrakerServerGcodeStoreParams(), MoonrakerGcodeMessageList::class)
}

/**
 * A cached serverInfo is returned as is. A null cache, or a cache whose serverInfo is null, leads
 * to a server.info request.
 */
internal suspend fun fetchServerInfo(cache: MoonrakerEventHandler.ConnectionCache?, eventHandler: MoonrakerEventHandler) =
    cache?.serverInfo ?: eventHandler.requestHandler().fetchResult("server.info", null, MoonrakerServerInfo::class)

/**
 * Same rule as fetchServerInfo: the cached systemInfo wins, and otherwise machine.system_info is
 * requested.
 */
internal suspend fun fetchSystemInfo(cache: MoonrakerEventHandler.ConnectionCache?, eventHandler: MoonrakerEventHandler) =
    cache?.systemInfo ?: eventHandler.requestHandler().fetchResult("machine.system_info", null, MoonrakerSystemInfo::class)

/**
 * The printer's configuration (printer.cfg and its includes) as Klipper read it.
 */
internal suspend fun MoonrakerRequestHandler.getConfigFile() = fetchResult(
    method = "printer.objects.query",
    params = MoonrakerPrinterObjectsQueryParams(objects = mapOf("configfile" to null)),
    type = MoonrakerPrinterObjectsQuery::class,
).status?.get("configfile") as? MoonrakerConfigFile

/**
 * This always asks the printer, unlike fetchSystemInfo, which may use the cache. It gives null
 * when the result carries no systemInfo.
 */
internal suspend fun MoonrakerRequestHandler.getServiceState() =
    fetchResult("machine.system_info", null, MoonrakerSystemInfo::class).systemInfo?.serviceState

/**
 * The devices of Moonraker's power component.
 */
internal suspend fun MoonrakerRequestHandler.getPowerDeviceList() =
    fetchResult("machine.device_power.devices", null, MoonrakerPowerDevices::class)
