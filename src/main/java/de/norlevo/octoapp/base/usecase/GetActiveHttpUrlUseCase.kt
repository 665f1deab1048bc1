package de.norlevo.octoapp.base.usecase

import de.norlevo.octoapp.base.network.PrinterEngineProvider
import io.ktor.http.Url

/**
 * The HTTP(S) URL the printer's engine currently talks to: the local one or the alternative one,
 * whichever it found to work. Null for the active printer.
 */
class GetActiveHttpUrlUseCase(
    private val printerEngineProvider: PrinterEngineProvider,
) : UseCase<GetActiveHttpUrlUseCase.Params, Url>() {

    data class Params(val instanceId: String?)

    override suspend fun doExecute(param: Params, logger: Logger): Url {
        val instanceId = requireNotNull(param.instanceId ?: printerEngineProvider.activeInstanceId) { "No active printer" }
        val url = printerEngineProvider.printer(instanceId).baseUrl.value.url
        require(url.protocol.name in listOf("http", "https")) { "$instanceId is not reached over HTTP: $url" }
        return url
    }
}
