/*
 * Provides the system API for a Klipper printer behind Moonraker: it lists and runs system
 * commands over JSON-RPC and builds the system info. getSystemInfo combines a fixed Klipper
 * identity with the web interface and with capabilities. The web interface is found by fetching
 * the base URL and searching the page text. Capabilities come from the printer objects reported by
 * the event handler and from the file roots list. Every RPC call goes through the private
 * requestResult extension, which decodes only the result part.
 */
package de.norlevo.octoapp.engine.moonraker.api

import de.norlevo.octoapp.engine.api.SystemApi
import de.norlevo.octoapp.engine.framework.BaseUrlRotator
import de.norlevo.octoapp.engine.framework.get
import de.norlevo.octoapp.engine.models.system.SystemCommand
import de.norlevo.octoapp.engine.models.system.SystemCommandList
import de.norlevo.octoapp.engine.models.system.SystemInfo
import de.norlevo.octoapp.engine.moonraker.connection.MoonrakerEventHandler
import de.norlevo.octoapp.engine.moonraker.connection.MoonrakerRequestHandler
import de.norlevo.octoapp.engine.moonraker.dto.MoonrakerFileRootList
import de.norlevo.octoapp.engine.moonraker.dto.MoonrakerSystemInfo
import de.norlevo.octoapp.engine.moonraker.dto.framework.MoonrakerRpcRequest
import de.norlevo.octoapp.engine.moonraker.dto.params.MoonrakerMachineServicesRestartParams
import de.norlevo.octoapp.engine.moonraker.mappers.mapCommands
import de.norlevo.octoapp.engine.moonraker.serializer.MoonrakerRpcResponseResultSerializer
import io.github.aakira.napier.Napier
import io.ktor.client.HttpClient
import io.ktor.client.statement.bodyAsText
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.SerializationException
import kotlin.time.Clock
import kotlin.time.Duration.Companion.seconds

class MoonrakerSystemApi(
    private val requestHandler: MoonrakerRequestHandler,
    private val eventHandler: MoonrakerEventHandler,
    private val httpClient: () -> HttpClient,
    private val baseUrlRotator: BaseUrlRotator,
) : SystemApi {

    /**
     * Stays null until a detection succeeds; if the HTTP request throws, the assignment in also
     * never runs, so the next call tries again.
     */
    private var cachedInterface: SystemInfo.Interface? = null
    /**
     * Serialises concurrent getSystemInfo calls so only one performs the HTTP detection; later
     * callers wait and then read the cached value.
     */
    private val cachedInterfaceLock = Mutex()

    override suspend fun getSystemCommands(): SystemCommandList = requestHandler.requestResult<MoonrakerSystemInfo>(
        MoonrakerRpcRequest(method = "machine.system_info", params = null),
    ).mapCommands()

    override suspend fun getSystemInfo() = SystemInfo.Moonraker().copy(
        Clock.System.now(),
        "Klipper",
        SystemInfo.FirmwareFamily.Klipper,
        false,
        cachedInterfaceLock.withLock {
            cachedInterface ?: baseUrlRotator.request { urlWithHeaders ->
                val text = httpClient().get(urlWithHeaders).bodyAsText()
                when {
                    // Mainsail is checked first, so a page naming both interfaces maps to
                    // Mainsail; a page naming neither maps to MoonrakerMixed.
                    text.contains("Mainsail", ignoreCase = true) -> SystemInfo.Interface.MoonrakerMainsail
                    text.contains("Fluidd", ignoreCase = true) -> SystemInfo.Interface.MoonrakerFluidd
                    else -> SystemInfo.Interface.MoonrakerMixed
                }
            }.also { cachedInterface = it }
        },
        SystemInfo.Moonraker().capabilities + run {
            // Timelapse requires the TIMELAPSE_TAKE_FRAME macro or a timelapse file root
            val printerObjects = withTimeoutOrNull(10.seconds) {
                // Waits up to 10 seconds for the first non-empty object list; on timeout the value
                // is null and orEmpty below makes the macro and bed mesh checks false.
                eventHandler.printerObjects.first { it.isNotEmpty() }
            }
            val hasMacro = printerObjects.orEmpty().contains("gcode_macro TIMELAPSE_TAKE_FRAME")
            val hasRoot = hasTimelapseRoot()
            val hasTimelapse = hasMacro || hasRoot
            val hasBedMesh = printerObjects.orEmpty().contains("bed_mesh")
            Napier.d("Timelapse capability: $hasTimelapse (macro=$hasMacro root=$hasRoot) $hasBedMesh (${printerObjects?.size})", tag = "MoonrakerSystemApi")
            listOfNotNull(
                SystemInfo.Capability.Timelapse.takeIf { hasTimelapse },
                SystemInfo.Capability.BedMesh.takeIf { hasBedMesh },
            )
        },
    )

    /**
     * Any exception is logged and turned into false, so a failed roots query removes only the
     * timelapse capability instead of failing getSystemInfo.
     */
    private suspend fun hasTimelapseRoot(): Boolean = try {
        val roots = requestHandler.requestResult<MoonrakerFileRootList>(
            MoonrakerRpcRequest(method = "server.files.roots", params = null),
        )
        roots.any { it.name.equals("timelapse", ignoreCase = true) }
    } catch (e: Exception) {
        Napier.w("Failed to query file roots for timelapse detection", e, tag = "MoonrakerSystemApi")
        false
    }

    override suspend fun executeSystemCommand(command: SystemCommand) {
        // An action like "machine.services.restart/klipper" restarts the service "klipper"; any
        // other action is sent unchanged as the RPC method with no params.
        when (command.action.split("/").first()) {
            "machine.services.restart" -> requestHandler.requestResult<Unit>(
                MoonrakerRpcRequest(
                    method = "machine.services.restart",
                    params = MoonrakerMachineServicesRestartParams(command.action.removePrefix("machine.services.restart/"))
                )
            )

            else -> requestHandler.requestResult<Unit>(
                MoonrakerRpcRequest(
                    method = command.action,
                    params = null,
                )
            )
        }
    }

    // Sends the request and decodes the result part of the RPC response, Unit responses are not decoded
    @Suppress("UNCHECKED_CAST")
    private suspend inline fun <reified T : Any> MoonrakerRequestHandler.requestResult(request: MoonrakerRpcRequest<*>): T {
        val response = sendRequest(request, false)
        // Returns before decoding, so Unit callers such as executeSystemCommand never fail on the
        // shape of the result.
        if (T::class == Unit::class) return Unit as T
        return try {
            json.decodeFromString(MoonrakerRpcResponseResultSerializer(T::class), response)
        } catch (e: SerializationException) {
            Napier.e("Failed to decode response: $response", e, tag = "MoonrakerRequestHandler")
            // Rethrows after logging so callers still see the failure; hasTimelapseRoot is one
            // caller that catches it.
            throw e
        }
    }
}
