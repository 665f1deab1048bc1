/*
 * Reads the OctoEverywhere app token stored with the printer's configuration. It posts the token
 * and the expiry as JSON to OctoEverywhere's create-live-link endpoint. It returns the short URL
 * from the response, or the full URL when no short one is given.
 */
package de.norlevo.octoapp.base.usecase

import de.norlevo.octoapp.base.data.repository.PrinterConfigurationRepository
import de.norlevo.octoapp.sharedexternalapis.http.ExternalApiHttpClient
import de.norlevo.octoapp.sharedexternalapis.octoeverywhere.dto.OctoEverywhereCreateLiveLinkRequest
import de.norlevo.octoapp.sharedexternalapis.octoeverywhere.dto.OctoEverywhereCreateLiveLinkResponse
import de.norlevo.octoapp.sharedexternalapis.printconfidence.octoeverywhere.OctoEverywherePrintConfidenceProvider
import io.ktor.client.call.body
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType

/**
 * Asks OctoEverywhere for a link that shows the printer's live view to anyone holding it, for
 * [Params.expirationHours]. Needs the printer to be connected through the OctoEverywhere app portal.
 */
class GenerateOctoEverywhereLiveLinkUseCase(
    private val printerConfigurationRepository: PrinterConfigurationRepository,
) : UseCase<GenerateOctoEverywhereLiveLinkUseCase.Params, String>() {

    /**
     * Built on first use and then reused, so all calls of this use case share one client.
     */
    private val httpClient by lazy { ExternalApiHttpClient() }

    data class Params(val instanceId: String, val expirationHours: Int)

    override suspend fun doExecute(param: Params, logger: Logger): String {
        /**
         * Fails before any request when the printer is unknown or has no OctoEverywhere token.
         */
        val token = requireNotNull(printerConfigurationRepository[param.instanceId]?.octoEverywhereConnection?.apiToken) {
            "${param.instanceId} is not connected to OctoEverywhere"
        }
        /**
         * trimEnd removes trailing slashes from the base URL, so the path always joins with
         * exactly one slash.
         */
        val result = httpClient.post("${OctoEverywherePrintConfidenceProvider.baseUrl.trimEnd('/')}/api/appconnection/createlivelink") {
            contentType(ContentType.Application.Json)
            setBody(OctoEverywhereCreateLiveLinkRequest(appToken = token, expirationHours = param.expirationHours))
        }.body<OctoEverywhereCreateLiveLinkResponse>().result
        /**
         * Fails when the response carries neither a short nor a full URL.
         */
        return requireNotNull(result.shortUrl ?: result.url) { "OctoEverywhere returned no live link" }
    }
}
