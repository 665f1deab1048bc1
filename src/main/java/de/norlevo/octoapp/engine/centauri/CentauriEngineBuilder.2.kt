package de.norlevo.octoapp.engine.centauri

import de.norlevo.octoapp.engine.PrinterEngine
import de.norlevo.octoapp.engine.centauri.http.createElegooHttpClient
import de.norlevo.octoapp.engine.framework.BenchmarkBaseUrlRotator
import de.norlevo.octoapp.engine.framework.ExceptionInspector
import de.norlevo.octoapp.sharedcommon.http.config.HttpClientSettings
import de.norlevo.octoapp.sharedcommon.http.framework.UrlWithHeaders

fun CentauriEngineBuilder(block: (CentauriEngineBuilder.Scope) -> Unit): PrinterEngine {
    val scope = object : CentauriEngineBuilder.Scope {
        override var apiKey: String? = null
        override var httpClientSettings: HttpClientSettings? = null
        override var interpolateEvents = false
        override var baseUrls = listOf<UrlWithHeaders>()
        override var exceptionInspector = ExceptionInspector {}
        override var websocketWatchdogEnabled = true
        override var allowWebSocketTransport = true
    }
    // The block runs before the checks below, so it must set baseUrls and httpClientSettings;
    // otherwise require throws IllegalArgumentException.
    block.invoke(scope)
    require(scope.baseUrls.isNotEmpty()) { "At least one URL required" }
    val httpClientSettings = requireNotNull(scope.httpClientSettings) { "Missing HttpClientSettings" }

    // One rotator instance goes to both the config and the engine, so both see the same set of
    // URLs.
    val baseUrlRotator = BenchmarkBaseUrlRotator(scope.baseUrls)
    val config = CentauriEngineBuilder.HttpClientSettings(
        httpClientSettings = httpClientSettings,
        baseUrlRotator = baseUrlRotator,
        websocketWatchdogEnabled = scope.websocketWatchdogEnabled,
        exceptionInspector = scope.exceptionInspector,
    )

    // The engine creates its HTTP client on demand through this factory
    return CentauriEngine(
        baseUrlRotator = baseUrlRotator,
        httpClient = { createElegooHttpClient(config = config) },
        config = config,
    )
}
