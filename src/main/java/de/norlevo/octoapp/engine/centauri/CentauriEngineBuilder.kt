/*
 * Turns a configuration block into a CentauriEngine. Defaults are set on an anonymous scope, the
 * caller's block overrides them, and the URL list and general HTTP settings are validated. A
 * single BenchmarkBaseUrlRotator is then placed both in the HttpClientSettings config and in the
 * engine, and that config also feeds the client factory. The nested data class adapts the settings
 * to PrinterEngineHttpClientSettings with fixed filler values.
 */
package de.norlevo.octoapp.engine.centauri

import de.norlevo.octoapp.engine.PrinterEngine
import de.norlevo.octoapp.engine.PrinterEngineBuilder
import de.norlevo.octoapp.engine.PrinterEngineHttpClientSettings
import de.norlevo.octoapp.engine.centauri.http.createElegooHttpClient
import de.norlevo.octoapp.engine.framework.BaseUrlRotator
import de.norlevo.octoapp.engine.framework.BenchmarkBaseUrlRotator
import de.norlevo.octoapp.engine.framework.ExceptionInspector
import de.norlevo.octoapp.sharedcommon.http.config.HttpClientSettings as GeneralHttpClientSettings
import de.norlevo.octoapp.sharedcommon.http.framework.UrlWithHeaders

class CentauriEngineBuilder : PrinterEngineBuilder {
    data class HttpClientSettings(
        override val general: GeneralHttpClientSettings = GeneralHttpClientSettings(logTag = "Network/Elegoo"),
        override val baseUrlRotator: BaseUrlRotator,
        override val websocketWatchdogEnabled: Boolean = true,
        override val exceptionInspector: ExceptionInspector = ExceptionInspector {},
    ) : PrinterEngineHttpClientSettings {
        // Put dummy values so we still match the interface
        override val apiKey = null
        // These topics are body properties, not constructor parameters, so they are left out of
        // the data class's equals, hashCode and copy.
        val reportTopic = "device/unused/report"
        val requestTopic = "device/unused/request"
    }

    /**
     * Redeclares inherited properties as overrides; apiKey and websocketWatchdogEnabled are
     * inherited unchanged and set on the scope below.
     */
    interface Scope : PrinterEngineBuilder.Scope {
        override var baseUrls: List<UrlWithHeaders>
        override var httpClientSettings: GeneralHttpClientSettings?
        override var allowWebSocketTransport: Boolean
        override var interpolateEvents: Boolean
        override var exceptionInspector: ExceptionInspector
    }
}

/**
 * A function named like the class, so callers write CentauriEngineBuilder { it.baseUrls = ... }
 * and get a ready engine.
 */
fun CentauriEngineBuilder(block: (CentauriEngineBuilder.Scope) -> Unit): PrinterEngine {
    val scope = object : CentauriEngineBuilder.Scope {
        override var apiKey: String? = null
        override var httpClientSettings: GeneralHttpClientSettings? = null
        override var interpolateEvents = false
        override var baseUrls = listOf<UrlWithHeaders>()
        override var exceptionInspector = ExceptionInspector {}
        override var websocketWatchdogEnabled = true
        override var allowWebSocketTransport = true
    }
    block.invoke(scope)
    // An empty URL list throws IllegalArgumentException, and a null httpClientSettings throws the
    // same via requireNotNull, before anything is built.
    require(scope.baseUrls.isNotEmpty()) { "At least one URL required" }
    val httpClientSettings = requireNotNull(scope.httpClientSettings) { "Missing HttpClientSettings" }

    // The same rotator instance goes into the config and the engine, so the connection settings
    // and the engine see one active URL.
    val baseUrlRotator = BenchmarkBaseUrlRotator(scope.baseUrls)
    val config = CentauriEngineBuilder.HttpClientSettings(
        general = httpClientSettings,
        baseUrlRotator = baseUrlRotator,
        websocketWatchdogEnabled = scope.websocketWatchdogEnabled,
        exceptionInspector = scope.exceptionInspector,
    )

    // The engine creates its HTTP client on demand through this factory
    return CentauriEngine(
        baseUrlRotator = baseUrlRotator,
        httpClient = { createElegooHttpClient(settings = config) },
        settings = config,
    )
}
