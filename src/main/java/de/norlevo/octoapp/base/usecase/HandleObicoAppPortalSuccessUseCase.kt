package de.norlevo.octoapp.base.usecase

import de.norlevo.octoapp.base.data.repository.PrinterConfigurationRepository
import io.ktor.http.Url

/**
 * Obico sent the browser back to the app with the tunnel it created for the printer: the tunnel
 * becomes the printer's alternative URL.
 */
class HandleObicoAppPortalSuccessUseCase(
    private val setAlternativeWebUrlUseCase: SetAlternativeWebUrlUseCase,
) : UseCase<HandleObicoAppPortalSuccessUseCase.Params, Unit>() {

    data class Params(val instanceId: String, val returnUrl: Url)

    override suspend fun doExecute(param: Params, logger: Logger) {
        val tunnel = requireNotNull(param.returnUrl.parameters["tunnel_endpoint"]) { "No tunnel received from Obico" }
        logger.i("Connected to Obico")
        setAlternativeWebUrlUseCase.execute(SetAlternativeWebUrlUseCase.Params(param.instanceId, tunnel, plugin = "obico"))
    }
}
