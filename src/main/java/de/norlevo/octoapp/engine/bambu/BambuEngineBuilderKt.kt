/*
 * Builds a Bambu PrinterEngine from a configuration block. The block fills an anonymous Scope that
 * starts from defaults. The function then requires base URLs and general HTTP settings, wraps them
 * in BambuEngineBuilder.HttpClientSettings, and passes that to BambuEngine along with a cache
 * namespace and a file manager from SharedCommonInjector.
 */
@file:JvmName("BambuEngineBuilderKt")

package de.norlevo.octoapp.engine.bambu

import de.norlevo.octoapp.engine.PrinterEngine
import de.norlevo.octoapp.engine.bambu.http.createBambuHttpClient
import de.norlevo.octoapp.engine.framework.BenchmarkBaseUrlRotator
import de.norlevo.octoapp.engine.framework.ExceptionInspector
import de.norlevo.octoapp.sharedcommon.di.SharedCommonInjector
import de.norlevo.octoapp.sharedcommon.http.config.HttpClientSettings
import de.norlevo.octoapp.sharedcommon.http.framework.UrlWithHeaders
import kotlin.time.DurationUnit
import kotlin.time.toDuration

fun BambuEngineBuilder(block: BambuEngineBuilder.Scope.() -> Unit): PrinterEngine {
    val scope = object : BambuEngineBuilder.Scope {
        override var apiKey: String? = null
        override var httpClientSettings: HttpClientSettings? = null
        override var interpolateEvents = false
        override var baseUrls: List<UrlWithHeaders> = emptyList()
        override var exceptionInspector: ExceptionInspector = ExceptionInspector {}

        override var websocketWatchdogEnabled: Boolean = true
        override var allowWebSocketTransport: Boolean = true
    }.also(block)

    // Throws IllegalArgumentException if the block left baseUrls empty.
    require(scope.baseUrls.isNotEmpty()) { "At least one URL required" }
    val httpClientSettings = requireNotNull(scope.httpClientSettings) { "Missing HttpClientSettings" }
    // A missing apiKey becomes an empty string, which HttpClientSettings accepts. The rotator gets
    // all base URLs and a three-second duration.
    val settings = BambuEngineBuilder.HttpClientSettings(
        general = httpClientSettings,
        baseUrlRotator = BenchmarkBaseUrlRotator(urls = scope.baseUrls, 3.toDuration(DurationUnit.SECONDS)),
        exceptionInspector = scope.exceptionInspector,
        websocketWatchdogEnabled = scope.websocketWatchdogEnabled,
        apiKey = scope.apiKey ?: "",
    )
    // The HTTP client is passed as a lambda and is created only when the engine calls it. The
    // client and the engine share one settings object and one rotator.
    return BambuEngine(
        settings = settings,
        cache = SharedCommonInjector.get().settings.forNameSpace("bambu_cache"),
        httpClient = { createBambuHttpClient(settings = settings) },
        baseUrlRotator = settings.baseUrlRotator,
        fileManager = SharedCommonInjector.get().fileManager
    )
}
