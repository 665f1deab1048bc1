package de.norlevo.octoapp.sharedcommon.http.config

import de.norlevo.octoapp.sharedcommon.http.cache.HttpDiskCache
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds

/**
 * How a DefaultHttpClient is set up: log tag and level, timeouts, an optional disk cache and the
 * DNS.
 */
data class HttpClientSettings(
    val logTag: String = "HTTP",
    val logLevel: LogLevel = LogLevel.Production,
    val timeouts: Timeouts = Timeouts(),
    val cache: HttpDiskCache? = null,
    val dns: Dns? = null,
) {
    data class Timeouts(
        val connectionTimeout: Duration = 10.seconds,
        val requestTimeout: Duration = 30.seconds,
        val webSocketPingPongTimeout: Duration = 5.seconds,
    )
}
