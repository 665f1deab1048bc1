package de.norlevo.octoapp.base.usecase

import de.norlevo.octoapp.base.data.repository.PrinterConfigurationRepository
import de.norlevo.octoapp.sharedcommon.http.framework.toUrlOrNull

/**
 * Sets the URL the printer is reached at from outside the local network ([plugin] names the remote
 * service providing it, null when entered by hand). A blank URL removes it.
 */
class SetAlternativeWebUrlUseCase(
    private val printerConfigurationRepository: PrinterConfigurationRepository,
) : UseCase<SetAlternativeWebUrlUseCase.Params, Unit>() {

    data class Params(val instanceId: String, val webUrl: String, val plugin: String? = null)

    override suspend fun doExecute(param: Params, logger: Logger) {
        val url = param.webUrl.takeIf { it.isNotBlank() }?.let {
            requireNotNull(it.trim().toUrlOrNull()?.takeIf { url -> url.protocol.name in listOf("http", "https") }) { "Not an HTTP(S) URL: $it" }
        }
        printerConfigurationRepository.update(param.instanceId) {
            it.copy(
                alternativeWebUrl = url,
                alternativeWebUrlPlugin = param.plugin.takeIf { url != null },
                remoteConnectionFailure = null,
            )
        }
    }
}
