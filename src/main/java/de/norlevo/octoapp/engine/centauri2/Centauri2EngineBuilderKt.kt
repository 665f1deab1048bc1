/*
 * Builds a Centauri2Engine from a configuration block: a Scope object with defaults is handed to
 * the caller's block, checked, and then turned into a benchmarking URL rotator and Centauri2 HTTP
 * settings. The one rotator instance and the one settings instance are shared by the engine and
 * its HTTP client factory.
 */
@file:JvmName("Centauri2EngineBuilderKt")

package de.norlevo.octoapp.engine.centauri2

import de.norlevo.octoapp.engine.PrinterEngine
import de.norlevo.octoapp.engine.centauri2.http.createCentauri2HttpClient
import de.norlevo.octoapp.engine.framework.BenchmarkBaseUrlRotator
import de.norlevo.octoapp.engine.framework.ExceptionInspector
import de.norlevo.octoapp.sharedcommon.http.config.HttpClientSettings
import de.norlevo.octoapp.sharedcommon.http.framework.UrlWithHeaders
import kotlin.time.Duration.Companion.seconds

fun Centauri2EngineBuilder(block: Centauri2EngineBuilder.Scope.() -> Unit): PrinterEngine = object : Centauri2EngineBuilder.Scope {
    override var apiKey: String? = null
    override var httpClientSettings: HttpClientSettings? = null
    override var interpolateEvents = false
    override var baseUrls: List<UrlWithHeaders> = emptyList()
    override var exceptionInspector = ExceptionInspector { }
    override var websocketWatchdogEnabled = true
    override var allowWebSocketTransport = true
}.apply(block).let {
    // An empty baseUrls list makes this throw IllegalArgumentException before anything is built.
    require(it.baseUrls.isNotEmpty()) { "At least one URL required" }

    val httpClientSettings = requireNotNull(it.httpClientSettings) { "Missing HttpClientSettings" }

    // The API key carries "serialNumber/accessCode"
    val (serialNumber, accessCode) = it.apiKey.orEmpty().split("/", limit = 2).let {
        it[0] to (it.getOrNull(1) ?: "")
    }

    // Re-measures the configured URLs every three seconds.
    val urlRotator = BenchmarkBaseUrlRotator(
        urls = it.baseUrls,
        rebenchmarkInterval = 3.seconds,
    )

    val httpSettings = Centauri2EngineBuilder.HttpClientSettings(
        general = httpClientSettings,
        serialNumber = serialNumber,
        accessCode = accessCode,
        baseUrlRotator = urlRotator,
        exceptionInspector = it.exceptionInspector,
        websocketWatchdogEnabled = it.websocketWatchdogEnabled,
    )

    // The client is passed as a lambda, so it is only built when the engine invokes it.
    Centauri2Engine(
        baseUrlRotator = urlRotator,
        httpClient = {
            createCentauri2HttpClient(
                settings = httpSettings,
            )
        },
        httpSettings = httpSettings,
    )
}
