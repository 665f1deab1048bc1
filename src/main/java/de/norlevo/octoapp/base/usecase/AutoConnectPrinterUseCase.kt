/*
 * Sends one raw POST through the engine's genericRequest instead of a typed API. The engine is the
 * one the provider returns for the instance, viewed through asOctoPrint.
 */
package de.norlevo.octoapp.base.usecase

import de.norlevo.octoapp.base.network.PrinterEngineProvider
import de.norlevo.octoapp.engine.asOctoPrint
import de.norlevo.octoapp.engine.framework.urlFromPath
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Has OctoPrint connect to the printer with the port and baud rate it detects itself.
 */
class AutoConnectPrinterUseCase(
    private val printerEngineProvider: PrinterEngineProvider,
) : UseCase<AutoConnectPrinterUseCase.Params, Unit>() {

    override suspend fun doExecute(param: Params, logger: Logger) {
        printerEngineProvider.printer(param.instanceId).asOctoPrint().genericRequest { baseUrl, httpClient ->
            httpClient.post {
                urlFromPath(baseUrl, "api", "connection")
                contentType(ContentType.Application.Json)
                // The body is {"command": "connect", "autoconnect": true}. It names no port or
                // baudrate, which leaves both for the server to choose.
                setBody(buildJsonObject { put("command", "connect"); put("autoconnect", true) })
            }
        }
    }

    data class Params(val instanceId: String)
}
