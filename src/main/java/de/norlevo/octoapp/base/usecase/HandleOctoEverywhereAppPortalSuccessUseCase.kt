package de.norlevo.octoapp.base.usecase

import de.norlevo.octoapp.base.data.models.PrinterConfigurationV3
import de.norlevo.octoapp.base.data.repository.PrinterConfigurationRepository
import io.ktor.http.URLBuilder
import io.ktor.http.Url

/**
 * The OctoEverywhere app portal sent the browser back to the app: takes the printer's remote URL
 * (with its basic auth credentials) as alternative URL and keeps the app token for later calls.
 */
class HandleOctoEverywhereAppPortalSuccessUseCase(
    private val printerConfigurationRepository: PrinterConfigurationRepository,
) : UseCase<HandleOctoEverywhereAppPortalSuccessUseCase.Params, Unit>() {

    data class Params(val instanceId: String, val returnUrl: Url)

    override suspend fun doExecute(param: Params, logger: Logger) {
        val query = param.returnUrl.parameters
        require(query["success"].toBoolean()) { "OctoEverywhere connection was not successful" }
        val url = URLBuilder(requireNotNull(query["url"]) { "No URL received from OctoEverywhere" }).apply {
            query["authbasichttpuser"]?.let { user = it }
            query["authbasichttppassword"]?.let { password = it }
        }.build()
        val token = requireNotNull(query["appApiToken"]) { "No app token received from OctoEverywhere" }

        logger.i("Connected to OctoEverywhere")
        printerConfigurationRepository.update(param.instanceId) {
            it.copy(
                alternativeWebUrl = url,
                alternativeWebUrlPlugin = "OctoEverywhere",
                octoEverywhereConnection = PrinterConfigurationV3.OctoEverywhereConnection(apiToken = token),
                remoteConnectionFailure = null,
            )
        }
    }
}
