/*
 * Chooses the cancel route by engine type: an OctoPrintEngine gets a call on its cancelObjectApi,
 * and any other engine gets one EXCLUDE_OBJECT G-code line. postPlugin wraps a JSON POST to
 * api/plugin/<plugin> in genericRequest.
 */
package de.norlevo.octoapp.base.usecase

import de.norlevo.octoapp.base.network.PrinterEngineProvider
import de.norlevo.octoapp.engine.HttpPrinterEngine
import de.norlevo.octoapp.engine.framework.urlFromPath
import de.norlevo.octoapp.engine.models.commands.GcodeCommand
import de.norlevo.octoapp.engine.octoprint.OctoPrintEngine
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType

/**
 * Stops printing one object of the current job: through OctoPrint's cancel-object plugin, else with
 * Klipper's EXCLUDE_OBJECT.
 */
class CancelObjectUseCase(
    private val printerEngineProvider: PrinterEngineProvider,
) : UseCase<CancelObjectUseCase.Params, Unit>() {

    override suspend fun doExecute(param: Params, logger: Logger) {
        // On OctoPrint, toInt throws NumberFormatException unless objectId is an integer: "3"
        // works, "part_a" does not. Other engines get the id verbatim, so "part_a" gives
        // EXCLUDE_OBJECT NAME=part_a.
        when (val engine = printerEngineProvider.printer(param.instanceId)) {
            is OctoPrintEngine -> engine.cancelObjectApi.cancelObject(param.objectId.toInt())
            else -> engine.printerApi.executeGcodeCommand(GcodeCommand.Single("EXCLUDE_OBJECT NAME=${param.objectId}"))
        }
    }

    data class Params(
        val instanceId: String,
        val objectId: String,
    )
}

/**
 * Posts a command to an OctoPrint plugin's API.
 */
internal suspend inline fun <reified T : Any> HttpPrinterEngine.postPlugin(plugin: String, body: T) {
    // The function is inline with a reified T, so setBody serializes the body with its concrete
    // type.
    genericRequest { baseUrl, httpClient ->
        httpClient.post {
            urlFromPath(baseUrl, "api", "plugin", plugin)
            contentType(ContentType.Application.Json)
            setBody(body)
        }
    }
}
