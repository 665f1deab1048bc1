/*
 * Builds a MoonrakerEngine from a configuration block. The block runs on a fresh scope whose
 * fields start at the defaults below. After it runs, the scope must hold at least one base URL and
 * HTTP client settings, or require throws IllegalArgumentException. The URLs feed a single
 * BenchmarkBaseUrlRotator that is handed both to the engine and to the assembled settings. The
 * client factory lambda reads those settings each time it creates a client.
 */
@file:JvmName("MoonrakerEngineBuilderKt")

package de.norlevo.octoapp.engine.moonraker

import de.norlevo.octoapp.engine.PrinterEngine
import de.norlevo.octoapp.engine.framework.BenchmarkBaseUrlRotator
import de.norlevo.octoapp.engine.framework.ExceptionInspector
import de.norlevo.octoapp.engine.octoprint.http.installExceptionInspector
import de.norlevo.octoapp.engine.octoprint.http.installJsonSerialization
import de.norlevo.octoapp.engine.octoprint.http.installWebSockets
import de.norlevo.octoapp.sharedcommon.di.SharedCommonInjector
import de.norlevo.octoapp.sharedcommon.http.DefaultHttpClient
import de.norlevo.octoapp.sharedcommon.http.config.HttpClientSettings
import de.norlevo.octoapp.sharedcommon.http.framework.UrlWithHeaders
import de.norlevo.octoapp.sharedcommon.http.framework.installBasicAuthInterceptorPlugin
import io.ktor.client.plugins.defaultRequest
import io.ktor.client.request.header

/**
 * An engine for the Moonraker at the given base URLs (the first is preferred). Each call of the
 * engine's client factory creates a new HTTP client.
 */
fun MoonrakerEngineBuilder(block: MoonrakerEngineBuilder.Scope.() -> Unit): PrinterEngine = object : MoonrakerEngineBuilder.Scope {
    // When this stays null, no X-Api-Key header is added.
    override var apiKey: String? = null
    override var httpClientSettings: HttpClientSettings? = null
    override var interpolateEvents = false
    // Must be non-empty once the block has run, or the build fails.
    override var baseUrls: List<UrlWithHeaders> = emptyList()
    override var exceptionInspector = ExceptionInspector { }
    override var websocketWatchdogEnabled = true
    override var allowWebSocketTransport = true
}.apply(block).let {
    // The URL check runs before the settings check, so a block that sets neither fails on the URL
    // message.
    require(it.baseUrls.isNotEmpty()) { "At least one URL required" }
    val httpClientSettings = requireNotNull(it.httpClientSettings) { "Missing HttpClientSettings" }
    // One rotator instance goes into both the settings and the engine, so they share it.
    val urlRotator = BenchmarkBaseUrlRotator(urls = it.baseUrls)
    val settings = MoonrakerEngineBuilder.HttpClientSettings(
        general = httpClientSettings,
        baseUrlRotator = urlRotator,
        apiKey = it.apiKey,
        websocketWatchdogEnabled = it.websocketWatchdogEnabled,
        exceptionInspector = it.exceptionInspector,
    )

    // The platform is read from SharedCommonInjector once, when the engine is built.
    MoonrakerEngine(
        baseUrlRotator = urlRotator,
        httpClient = {
            DefaultHttpClient(settings.general) {
                // Error answers are read by the APIs (JSON-RPC errors, 401 for a wrong key)
                expectSuccess = false
                // Redirects are followed, so a printer behind a redirecting proxy still answers.
                followRedirects = true
                installJsonSerialization()
                installWebSockets()
                // Moonraker takes the API key in this header on every HTTP request
                settings.apiKey?.let { key -> defaultRequest { header("X-Api-Key", key) } }
            }.also { client ->
                client.installExceptionInspector(settings.exceptionInspector)
                // The exception inspector and the basic-auth interceptor are installed on the
                // finished client, after the configuration block above.
                client.installBasicAuthInterceptorPlugin()
            }
        },
        settings = settings,
        platform = SharedCommonInjector.get().platform,
        apiKey = it.apiKey,
        allowWebSocketTransport = it.allowWebSocketTransport,
    )
}
