/*
 * Reads OctoPrint's connection endpoint through the engine's generic request and pulls three
 * values from the raw JSON. The current state and port come from the "current" object, and the
 * port list comes from "options". Missing keys give null values or an empty list rather than
 * errors.
 */
package de.norlevo.octoapp.base.usecase

import de.norlevo.octoapp.base.network.PrinterEngineProvider
import de.norlevo.octoapp.engine.asOctoPrint
import de.norlevo.octoapp.engine.framework.urlFromPath
import io.ktor.client.call.body
import io.ktor.client.request.get
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * How OctoPrint is connected to the printer: its state, the port in use and the ports it offers.
 */
class GetPrinterConnectionUseCase(
    private val printerEngineProvider: PrinterEngineProvider,
) : UseCase<GetPrinterConnectionUseCase.Params, GetPrinterConnectionUseCase.Connection>() {

    override suspend fun doExecute(param: Params, logger: Logger): Connection {
        val response = printerEngineProvider.printer(param.instanceId).asOctoPrint().genericRequest { baseUrl, httpClient ->
            httpClient.get { urlFromPath(baseUrl, "api", "connection") }.body<JsonObject>()
        }
        // jsonObject throws if "current" exists but is not an object. contentOrNull turns a JSON
        // null into a Kotlin null.
        val current = response["current"]?.jsonObject
        // Each port entry must be a primitive. Unlike contentOrNull, content turns a JSON null
        // into the text "null".
        return Connection(
            state = current?.get("state")?.jsonPrimitive?.contentOrNull,
            port = current?.get("port")?.jsonPrimitive?.contentOrNull,
            availablePorts = response["options"]?.jsonObject?.get("ports")?.jsonArray?.map { it.jsonPrimitive.content }.orEmpty(),
        )
    }

    data class Params(val instanceId: String)

    data class Connection(
        val state: String?,
        val port: String?,
        val availablePorts: List<String>,
    )
}
