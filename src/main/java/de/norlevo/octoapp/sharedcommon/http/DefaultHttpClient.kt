/*
 * Builds a Ktor client. One config block installs timeouts, logging with a per-request opt-out and
 * an optional disk cache. It then runs additionalBlock last, so the caller can add to the setup.
 * The block goes into the given engine or into OkHttp with optional custom DNS. Once the client is
 * built, an HttpSend interceptor wraps each request in an overall requestTimeout, except requests
 * whose disabledConnectionEstiablishedTimeout attribute is true.
 */
package de.norlevo.octoapp.sharedcommon.http

import de.norlevo.octoapp.sharedcommon.Constants
import de.norlevo.octoapp.sharedcommon.http.config.HttpClientSettings
import de.norlevo.octoapp.sharedcommon.http.config.LogLevel
import de.norlevo.octoapp.sharedcommon.http.framework.disabledConnectionEstiablishedTimeout
import de.norlevo.octoapp.sharedcommon.http.logging.StyledLogger
import io.ktor.client.HttpClient
import io.ktor.client.HttpClientConfig
import io.ktor.client.engine.HttpClientEngine
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.HttpSend
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.cache.HttpCache
import io.ktor.client.plugins.logging.Logging
import io.ktor.client.plugins.plugin
import kotlinx.coroutines.withTimeout
import io.ktor.client.plugins.logging.LogLevel as KtorLogLevel

/**
 * The app's HTTP client: connection timeout, a timeout until the response starts (see
 * disabledConnectionEstiablishedTimeout), logging, the optional disk cache and DNS from [settings].
 * [engine] replaces the OkHttp engine (tests); [additionalBlock] adds to the configuration.
 */
fun DefaultHttpClient(
    settings: HttpClientSettings,
    engine: HttpClientEngine? = null,
    additionalBlock: HttpClientConfig<*>.() -> Unit = {},
): HttpClient {
    val block: HttpClientConfig<*>.() -> Unit = {
        install(HttpTimeout) {
            // Defaults to 10 seconds.
            connectTimeoutMillis = settings.timeouts.connectionTimeout.inWholeMilliseconds
            // The socket timeout also uses requestTimeout (30 seconds by default), so it still
            // bounds requests exempt from the overall timeout.
            socketTimeoutMillis = settings.timeouts.requestTimeout.inWholeMilliseconds
        }
        install(Logging) {
            logger = StyledLogger(settings.logTag)
            // Production logs request lines, Verbose adds headers, Debug logs everything including
            // bodies.
            level = when (settings.logLevel) {
                LogLevel.Production -> KtorLogLevel.INFO
                LogLevel.Verbose -> KtorLogLevel.HEADERS
                LogLevel.Debug -> KtorLogLevel.ALL
            }
            // Only the key's presence counts: a request carrying suppressLogging is skipped
            // whatever its Boolean value.
            filter { !it.attributes.contains(Constants.suppressLogging) }
        }
        settings.cache?.let { cache ->
            install(HttpCache) { publicStorage(cache) }
        }
        additionalBlock()
    }

    // An injected engine receives only the block; the DNS setting applies only to OkHttp.
    val client = engine?.let { HttpClient(it, block) } ?: HttpClient(OkHttp) {
        engine {
            config {
                // When set, the custom Dns replaces OkHttp's lookup; otherwise the default
                // resolver is used.
                settings.dns?.let { dns -> dns { hostname -> dns.lookup(hostname) } }
            }
        }
        block()
    }

    // Installed on the built client, so it covers every request it sends.
    client.plugin(HttpSend).intercept { request ->
        if (request.attributes.getOrNull(disabledConnectionEstiablishedTimeout) == true) {
            execute(request)
        } else {
            // withTimeout cancels execute(request) after requestTimeout, e.g. 30 seconds by
            // default, throwing a timeout cancellation.
            withTimeout(settings.timeouts.requestTimeout) { execute(request) }
        }
    }

    return client
}
