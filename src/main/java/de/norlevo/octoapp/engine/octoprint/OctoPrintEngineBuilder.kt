/*
 * Builds an OctoPrint engine from a scope that the caller's block fills in. The scope's values are
 * checked and then turned into a benchmarking URL rotator, an HTTP client created from those
 * settings, and finally the OctoPrintEngine. The same rotator instance goes into both the client
 * settings and the engine, so both see the same active URL.
 */
package de.norlevo.octoapp.engine.octoprint

import de.norlevo.octoapp.engine.PrinterEngine
import de.norlevo.octoapp.engine.PrinterEngineBuilder
import de.norlevo.octoapp.engine.PrinterEngineHttpClientSettings
import de.norlevo.octoapp.engine.framework.BaseUrlRotator
import de.norlevo.octoapp.engine.framework.BenchmarkBaseUrlRotator
import de.norlevo.octoapp.engine.framework.ExceptionInspector
import de.norlevo.octoapp.engine.octoprint.http.createOctoPrintHttpClient
import de.norlevo.octoapp.sharedcommon.http.framework.UrlWithHeaders
import kotlin.time.Duration.Companion.seconds
import de.norlevo.octoapp.sharedcommon.http.config.HttpClientSettings as GeneralHttpClientSettings

class OctoPrintEngineBuilder : PrinterEngineBuilder {
    data class HttpClientSettings(
        override val general: GeneralHttpClientSettings = GeneralHttpClientSettings(logTag = "Network/OctoPrint"),
        override val baseUrlRotator: BaseUrlRotator,
        override val apiKey: String?,
        override val websocketWatchdogEnabled: Boolean = true,
        override val exceptionInspector: ExceptionInspector = ExceptionInspector {},
    ) : PrinterEngineHttpClientSettings

    interface Scope : PrinterEngineBuilder.Scope
}

/**
 * The block runs on a scope with defaults: no API key, no URLs and event interpolation off. An
 * empty URL list or missing httpClientSettings makes require or requireNotNull throw
 * IllegalArgumentException before anything is created.
 */
fun OctoPrintEngineBuilder(block: OctoPrintEngineBuilder.Scope.() -> Unit): PrinterEngine {
    val scope = object : OctoPrintEngineBuilder.Scope {
        override var apiKey: String? = null
        override var httpClientSettings: GeneralHttpClientSettings? = null
        override var interpolateEvents = false
        override var baseUrls: List<UrlWithHeaders> = emptyList()
        override var exceptionInspector: ExceptionInspector = ExceptionInspector {}
        override var websocketWatchdogEnabled: Boolean = true
        override var allowWebSocketTransport: Boolean = true
    }.also(block)

    require(scope.baseUrls.isNotEmpty()) { "At least one URL required" }
    // BenchmarkBaseUrlRotator is given all scope URLs and a 3-second duration.
    val settings = OctoPrintEngineBuilder.HttpClientSettings(
        general = requireNotNull(scope.httpClientSettings) { "Missing HttpClientSettings" },
        baseUrlRotator = BenchmarkBaseUrlRotator(urls = scope.baseUrls, 3.seconds),
        apiKey = scope.apiKey,
        exceptionInspector = scope.exceptionInspector,
        websocketWatchdogEnabled = scope.websocketWatchdogEnabled,
    )
    return OctoPrintEngine(
        baseUrlRotator = settings.baseUrlRotator,
        httpClient = createOctoPrintHttpClient(settings),
        interpolateEvents = scope.interpolateEvents,
    )
}
