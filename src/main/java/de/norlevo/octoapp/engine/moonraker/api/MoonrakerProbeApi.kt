/*
 * Probes the active base URL with a GET to server/info. The answer maps to true, to
 * InvalidApiKeyException for a refused key, or to PrinterApiException for any other error status.
 */
package de.norlevo.octoapp.engine.moonraker.api

import de.norlevo.octoapp.engine.exceptions.InvalidApiKeyException
import de.norlevo.octoapp.engine.framework.BaseUrlRotator
import de.norlevo.octoapp.engine.framework.Constants
import de.norlevo.octoapp.engine.framework.urlFromPath
import de.norlevo.octoapp.sharedcommon.exceptions.PrinterApiException
import io.github.aakira.napier.Napier
import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpStatusCode
import io.ktor.http.isSuccess
import kotlinx.coroutines.CancellationException

/**
 * Tells whether Moonraker answers at the active URL and accepts the API key, by asking for its
 * server info.
 */
class MoonrakerProbeApi(
    private val baseUrlRotator: BaseUrlRotator,
    private val httpClient: HttpClient,
) {
    /**
     * With throwException false, every failure except cancellation yields false. With true, the
     * failure is logged and then rethrown.
     */
    suspend fun probe(throwException: Boolean): Boolean = try {
        baseUrlRotator.request { url ->
            val response = httpClient.get {
                urlFromPath(url, "server", "info")
                attributes.put(Constants.SuppressBrokenSetup, true)
            }
            when {
                response.status.isSuccess() -> true
                // 401 and 403 are both treated as a refused API key.
                response.status == HttpStatusCode.Unauthorized || response.status == HttpStatusCode.Forbidden -> throw InvalidApiKeyException(response.call.request.url)
                else -> throw PrinterApiException(response.call.request.url, response.status.value, response.bodyAsText())
            }
        }
    } catch (e: CancellationException) {
        // Rethrown first, so the catch-all below does not swallow coroutine cancellation.
        throw e
    } catch (e: Exception) {
        // Logged in both modes, before the throwException choice.
        Napier.w(tag = "MoonrakerProbeApi", message = "Probe failed: ${e::class.simpleName}: ${e.message}")
        if (throwException) throw e
        false
    }
}
