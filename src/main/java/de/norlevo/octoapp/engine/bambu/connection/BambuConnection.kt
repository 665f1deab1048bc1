/*
 * Builds a Bambu printer connection on top of the shared base connection. It creates a request
 * handler and an event handler, both of which connect and disconnect on demand through the base
 * class. It also sets up a watchdog that can trigger `reconnect()`, and a factory for the
 * transport. The event handler is handed the request handler, and both read the active URL or
 * coroutine scope lazily through lambdas. Transport disconnects are fed back into
 * `handleException` on the connection scope.
 */
package de.norlevo.octoapp.engine.bambu.connection

import com.russhwolf.settings.Settings
import de.norlevo.octoapp.engine.api.FilesApi
import de.norlevo.octoapp.engine.bambu.BambuEngineBuilder
import de.norlevo.octoapp.engine.bambu.api.BambuOctoAppCompanionApi
import de.norlevo.octoapp.engine.bambu.dto.framework.BambuRequest
import de.norlevo.octoapp.engine.bambu.dto.framework.BambuResponse
import de.norlevo.octoapp.engine.bambu.dto.framework.BambuStatus
import de.norlevo.octoapp.engine.framework.WebsocketWatchdog
import de.norlevo.octoapp.engine.framework.connection.BasePrinterConnection
import de.norlevo.octoapp.sharedcommon.http.config.LogLevel
import io.ktor.client.HttpClient
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal class BambuConnection(
    val settings: BambuEngineBuilder.HttpClientSettings,
    val cache: Settings,
    private val logTag: String = settings.general.logTag,
    private val httpClient: () -> HttpClient,
    companionApi: () -> BambuOctoAppCompanionApi,
    filesApi: () -> FilesApi,
) : BasePrinterConnection<String, BambuRequest, BambuResponse, BambuStatus, BambuConnectionTransport>(
    baseUrlRotator = settings.baseUrlRotator,
    logTag = logTag,
    httpSettings = settings.general
) {

    /**
     * `url` is a lambda, so each request uses whichever URL the rotator currently marks active
     * rather than the one active at construction.
     */
    override val requestHandler = BambuRequestHandler(
        logTag = logTag,
        connect = ::connectIfNeeded,
        disconnect = ::disconnectIfNotNeeded,
        debugLogging = httpSettings.logLevel == LogLevel.Debug,
        url = { baseUrlRotator.activeUrl.value.url },
        timeout = httpSettings.timeouts.requestTimeout,
    )
    /**
     * The scope is passed as a lambda so it is read when the handler needs it, not while this
     * class is still being initialised.
     */
    override val eventHandler = BambuEventHandler(
        logTag = logTag,
        connect = ::connectIfNeeded,
        disconnect = ::disconnectIfNotNeeded,
        cache = cache,
        serialNumber = settings.serialNumber,
        companionApi = companionApi,
        filesApi = filesApi,
        requestHandler = requestHandler,
        scope = { scope },
    )
    /**
     * `onWebsocketBroken` does nothing here, so recovery rests on the `reconnect` callback.
     */
    private val watchdog = WebsocketWatchdog(
        enabled = settings.websocketWatchdogEnabled,
        logTag = { "$logTag/Watchdog" },
        eventSink = eventHandler,
        onWebsocketBroken = {},
        reconnect = { reconnect() },
        connectTimeout = settings.general.timeouts.connectionTimeout,
        countToConsiderBroken = Int.MAX_VALUE,
    )

    /**
     * A disconnect is reported with `reconnectCount` 0, so `handleException` returns true
     * immediately without waiting.
     */
    override fun createTransport() = BambuConnectionTransport(
        logTag = logTag,
        httpClient = httpClient,
        settings = settings,
        onDisconnected = { scope.launch { handleException(IllegalStateException("Mqtt disconnected"), 0) } },
        watchdog = watchdog,
        scope = { scope },
    )

    /**
     * Always returns true. Counts 0 and 1 return at once, while any count of 2 or more, e.g. 3,
     * first waits one second.
     */
    override suspend fun handleException(e: Throwable, reconnectCount: Int): Boolean {
        // Back off briefly once reconnects keep failing
        if (reconnectCount > 1) {
            delay(1.toDuration(DurationUnit.SECONDS))
        }
        return true
    }
}
