package de.norlevo.octoapp.base.usecase

import de.norlevo.octoapp.base.data.repository.PrinterConfigurationRepository
import de.norlevo.octoapp.sharedcommon.url.isNgrokUrl

/**
 * Takes the tunnel the ngrok plugin reports as the printer's alternative URL, unless another
 * remote service's URL is set there. Tunnels change on every restart of the plugin.
 */
class UpdateNgrokTunnelUseCase(
    private val printerConfigurationRepository: PrinterConfigurationRepository,
    private val setAlternativeWebUrlUseCase: SetAlternativeWebUrlUseCase,
) : UseCase<UpdateNgrokTunnelUseCase.Params, Unit>() {

    data class Params(val instanceId: String, val tunnel: String?)

    override suspend fun doExecute(param: Params, logger: Logger) {
        val tunnel = param.tunnel?.takeIf { it.isNotBlank() } ?: return logger.i("No tunnel")
        val current = printerConfigurationRepository[param.instanceId]?.alternativeWebUrl
        if (current != null && !current.isNgrokUrl()) return logger.i("Alternative URL is not an ngrok one, keeping it")

        val url = if ("://" in tunnel) tunnel else "https://$tunnel"
        if (current?.toString()?.trimEnd('/') == url.trimEnd('/')) return
        logger.i("New ngrok tunnel")
        setAlternativeWebUrlUseCase.execute(SetAlternativeWebUrlUseCase.Params(param.instanceId, url, plugin = "ngrok"))
    }
}
