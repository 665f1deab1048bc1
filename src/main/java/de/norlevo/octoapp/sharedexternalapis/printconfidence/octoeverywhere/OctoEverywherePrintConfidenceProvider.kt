/*
 * Polls the service's gadget status endpoint every 30 seconds and turns each result into a
 * PrintConfidence of origin OctoEverywhere. forAppKey returns a Checker bound to one app key,
 * which is sent in the AppToken header. Its flow emits one value per poll, null when the request
 * or parsing fails, and never ends on its own. All Checkers of one provider share its lazily
 * created client.
 */
package de.norlevo.octoapp.sharedexternalapis.printconfidence.octoeverywhere

import de.norlevo.octoapp.sharedcommon.url.RemoteServiceUrls
import de.norlevo.octoapp.sharedexternalapis.http.ExternalApiHttpClient
import de.norlevo.octoapp.sharedexternalapis.octoeverywhere.dto.OctoEverywherePrintConfidenceResponse
import de.norlevo.octoapp.sharedexternalapis.printconfidence.PrintConfidence
import io.github.aakira.napier.Napier
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.header
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlin.coroutines.cancellation.CancellationException
import kotlin.time.Duration.Companion.seconds

/**
 * Polls OctoEverywhere's failure detection (Gadget) for the printer of an app key.
 */
class OctoEverywherePrintConfidenceProvider {

    companion object {
        /**
         * The service, as set in [RemoteServiceUrls] (runs and tests: a local stand-in).
         */
        val baseUrl get() = RemoteServiceUrls.octoEverywhere.toString()
        private const val tag = "OctoEverywherePrintConfidence"
    }

    /**
     * Created on the first request and then reused by every Checker of this provider.
     */
    private val httpClient by lazy { ExternalApiHttpClient() }

    fun forAppKey(appKey: String) = Checker(appKey)

    inner class Checker(private val appKey: String) {
        fun checkPrintQuality(): Flow<PrintConfidence?> = flow {
            while (true) {
                emit(
                    try {
                        // trimEnd makes a base URL with or without a trailing slash give exactly
                        // one slash. In the result, a rating of 7 becomes confidence 0.7, 12 is
                        // clamped to 1.0, and a status colour of "Y" counts as Medium because it
                        // is lowercased first.
                        httpClient.get("${baseUrl.trimEnd('/')}/api/gadget/status") {
                            header("AppToken", appKey)
                        }.body<OctoEverywherePrintConfidenceResponse>().result.toPrintConfidence()
                    } catch (e: CancellationException) {
                        // Rethrown so that cancelling the collector ends the loop instead of being
                        // logged as a failed check.
                        throw e
                    } catch (e: Exception) {
                        Napier.w(tag = tag, message = "Print confidence check failed: ${e.message}")
                        // Any other failure, including a non-2xx answer that the client turns into
                        // an exception, emits null and polling goes on.
                        null
                    }
                )
                // Waits after each emit, so the first request starts as soon as collection begins.
                delay(30.seconds)
            }
        }
    }

    /**
     * The rating runs from 0 (failing) to 10 (fine); the status colour is "g", "y" or "r".
     */
    private fun OctoEverywherePrintConfidenceResponse.Result.toPrintConfidence() = PrintConfidence(
        confidence = rating?.let { it.coerceIn(0, 10) / 10f },
        description = status,
        origin = PrintConfidence.Origin.OctoEverywhere,
        level = when (statusColor?.lowercase()) {
            "g" -> PrintConfidence.Level.High
            "y" -> PrintConfidence.Level.Medium
            "r" -> PrintConfidence.Level.Low
            else -> PrintConfidence.Level.Unknown
        }
    )
}
