package de.norlevo.octoapp.base.usecase

import de.norlevo.octoapp.base.data.models.BackendType
import de.norlevo.octoapp.base.data.models.PrinterConfigurationV3
import de.norlevo.octoapp.base.network.PrinterEngineProvider
import de.norlevo.octoapp.engine.asCentauri2
import de.norlevo.octoapp.engine.exceptions.InvalidApiKeyException
import de.norlevo.octoapp.sharedcommon.http.framework.UrlWithHeaders
import de.norlevo.octoapp.sharedcommon.http.framework.toUrl
import kotlinx.coroutines.CancellationException

/**
 * Tells which engine answers at a URL by probing it with a throw-away engine of each kind: the
 * type the user picked first, then the others. A URL that is not HTTP(S) can only be a Bambu Lab
 * printer (MQTT). The first engine that answers decides; a refused key is reported as such so the
 * key can be requested.
 */
class TestPrinterNetworkStackUseCase(
    private val printerEngineProvider: PrinterEngineProvider,
) : UseCase<TestPrinterNetworkStackUseCase.Target, TestPrinterNetworkStackUseCase.Finding>() {

    data class Target(
        val url: String,
        val headers: Map<String, String>,
        val apiKey: String,
        val type: BackendType,
    )

    sealed class Finding {
        data class OctoPrintReady(val webUrl: UrlWithHeaders, val apiKey: String) : Finding()
        data class MoonrakerReady(val webUrl: UrlWithHeaders, val apiKey: String?) : Finding()
        data class BambuReady(val webUrl: UrlWithHeaders, val apiKey: String) : Finding()
        data class CentauriReady(val webUrl: UrlWithHeaders) : Finding()
        data class Centauri2Ready(val webUrl: UrlWithHeaders, val apiKey: String) : Finding()
        data class InvalidApiKey(val webUrl: UrlWithHeaders, val type: BackendType, val serialNumber: String?) : Finding()

        /**
         * Nothing answered (or [step] failed); [exception] is the first failure.
         */
        data class UnexpectedIssue(val webUrl: UrlWithHeaders?, val exception: Throwable, val step: String) : Finding()
    }

    override suspend fun doExecute(param: Target, logger: Logger): Finding {
        val webUrl = try {
            UrlWithHeaders(param.url.trim().toUrl(), param.headers)
        } catch (e: Exception) {
            return Finding.UnexpectedIssue(null, e, "Url")
        }

        val candidates = if (webUrl.url.protocol.name in listOf("http", "https")) {
            (listOf(param.type) + listOf(BackendType.OctoPrint, BackendType.Moonraker, BackendType.Centauri, BackendType.Centauri2)).distinct()
        } else {
            listOf(BackendType.Bambu)
        }

        var firstFailure: Pair<BackendType, Exception>? = null
        for (type in candidates) {
            logger.i("Probing ${webUrl.url} as ${type.label}")
            try {
                probe(type, webUrl, param.apiKey)?.let { return it }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                logger.i("${type.label} failed: ${e::class.simpleName}: ${e.message}")
                if (firstFailure == null) firstFailure = type to e
            }
        }

        val (type, exception) = firstFailure ?: (param.type to IllegalStateException("No supported printer found at ${webUrl.url}"))
        return Finding.UnexpectedIssue(webUrl, exception, "Probe ${type.label}")
    }

    /**
     * The finding for [type], or null when the printer at [webUrl] is not of that type.
     */
    private suspend fun probe(type: BackendType, webUrl: UrlWithHeaders, apiKey: String): Finding? {
        // Bambu Lab printers accept the MQTT connection even with a wrong code; without one they can't be used
        if (type == BackendType.Bambu && apiKey.isBlank()) return Finding.InvalidApiKey(webUrl, type, null)

        val config = PrinterConfigurationV3(id = "probe", webUrl = webUrl.url, apiKey = apiKey, type = type, extraHeaders = webUrl.headers)
        val engine = printerEngineProvider.createAdHocPrinter(config, "Probe/${type.name}")
        return try {
            if (!engine.probe(throwException = true)) return null
            if ("guests" in engine.userApi.getCurrentUser().groups) return Finding.InvalidApiKey(webUrl, type, null)
            when (type) {
                BackendType.OctoPrint -> Finding.OctoPrintReady(webUrl, apiKey)
                BackendType.Moonraker -> Finding.MoonrakerReady(webUrl, apiKey.takeIf { it.isNotBlank() })
                BackendType.Bambu -> Finding.BambuReady(webUrl, apiKey)
                BackendType.Centauri -> Finding.CentauriReady(webUrl)
                BackendType.Centauri2 -> Finding.Centauri2Ready(webUrl, apiKey.ifBlank { engine.asCentauri2().getCachedSerialNumber().orEmpty() })
            }
        } catch (e: InvalidApiKeyException) {
            Finding.InvalidApiKey(webUrl, type, e.serialNumber)
        } finally {
            engine.destroy()
        }
    }
}
