/*
 * Builds a Centauri2 printer connection on top of the generic base connection. A request handler
 * and an event handler share the same connect and disconnect callbacks, and a watchdog watches the
 * event stream and asks for reconnects. Each transport it creates turns disconnects into calls to
 * handleException, whose Boolean result is read as whether to reconnect. Cloud mode is probed both
 * while connecting and after each failure, and a printer found in cloud mode ends the reconnect
 * loop. Invalid API key errors also end it, and they carry the configured serial number.
 */
package de.norlevo.octoapp.engine.centauri2.connection

import de.norlevo.octoapp.engine.api.FilesApi
import de.norlevo.octoapp.engine.centauri2.Centauri2EngineBuilder
import de.norlevo.octoapp.engine.centauri2.api.Centauri2OctoAppCompanionApi
import de.norlevo.octoapp.engine.centauri2.api.Centauri2SettingsApi
import de.norlevo.octoapp.engine.centauri2.dto.framework.Centauri2Request
import de.norlevo.octoapp.engine.centauri2.dto.framework.Centauri2Response
import de.norlevo.octoapp.engine.centauri2.dto.framework.Centauri2Status
import de.norlevo.octoapp.engine.centauri2.exceptions.Centauri2InCloudModeException
import de.norlevo.octoapp.engine.exceptions.InvalidApiKeyException
import de.norlevo.octoapp.engine.framework.WebsocketWatchdog
import de.norlevo.octoapp.engine.framework.connection.BasePrinterConnection
import de.norlevo.octoapp.sharedcommon.http.config.LogLevel
import io.github.aakira.napier.Napier
import io.ktor.client.HttpClient
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class Centauri2Connection(
    val settings: Centauri2EngineBuilder.HttpClientSettings,
    private val logTag: String = settings.general.logTag,
    private val httpClient: () -> HttpClient,
    filesApi: () -> FilesApi,
    companionApi: () -> Centauri2OctoAppCompanionApi,
    settingsApi: () -> Centauri2SettingsApi,
    private val recheckCloudMode: suspend () -> Unit,
) : BasePrinterConnection<
        Centauri2Request.Command,
        Centauri2Request,
        Centauri2Response,
        Centauri2Status,
        Centauri2ConnectionTransport>(settings.baseUrlRotator, logTag = logTag, httpSettings = settings.general) {

    /**
     * The URL lambda is evaluated on each use, so requests follow whichever URL the rotator
     * currently has active. Debug logging is fixed when the connection is built.
     */
    override val requestHandler = Centauri2RequestHandler(
        logTag = logTag,
        connect = this::connectIfNeeded,
        disconnect = this::disconnectIfNotNeeded,
        debugLogging = httpSettings.logLevel == LogLevel.Debug,
        url = { baseUrlRotator.activeUrl.value.url },
        timeout = httpSettings.timeouts.requestTimeout,
    )

    /**
     * Scope is passed as a lambda so the handler reads the connection's current scope when it
     * needs it, rather than capturing one at construction.
     */
    override val eventHandler = Centauri2EventHandler(
        connect = this::connectIfNeeded,
        disconnect = this::disconnectIfNotNeeded,
        filesApi = filesApi,
        companionApi = companionApi,
        settingsApi = settingsApi,
        requestHandler = requestHandler,
        logTag = logTag,
        scope = { scope },
    )

    /**
     * A broken websocket triggers no action of its own here. Recovery happens only through the
     * reconnect callback.
     */
    private val watchdog = WebsocketWatchdog(
        enabled = settings.websocketWatchdogEnabled,
        logTag = { "$logTag/Watchdog" },
        eventSink = eventHandler,
        onWebsocketBroken = {},
        reconnect = {
            reconnect()
        },
        connectTimeout = settings.general.timeouts.connectionTimeout,
    )

    /**
     * A disconnect is reported with reconnectCount 0, which skips the retry delay in
     * handleException.
     */
    override fun createTransport() = Centauri2ConnectionTransport(
        logTag = logTag,
        httpClient = httpClient,
        settings = settings,
        onDisconnected = {
            scope.launch { handleException(IllegalStateException("MQTT disconnected"), 0) }
        },
        onConnecting = {
            // When connecting over the LAN, stop if the printer turns out to be in cloud mode
            scope.launch {
                val inCloudMode = probeCloudMode()
                // The throw happens inside the launched coroutine, so it fails that coroutine
                // within the scope and does not reach the code that invoked onConnecting.
                if (inCloudMode) throw Centauri2InCloudModeException(settings.baseUrlRotator.activeUrl.value.url)
            }
        },
        watchdog = watchdog,
        scope = { scope },
    )

    override suspend fun handleException(e: Throwable, reconnectCount: Int): Boolean {
        // Counts 0 and 1 retry immediately; from count 2 on, each attempt waits one second first.
        if (reconnectCount > 1) {
            delay(1.toDuration(DurationUnit.SECONDS))
        }

        // Runs on every failure, before either the key check or the cloud probe.
        watchdog.notifyStopped()

        if (e is InvalidApiKeyException) {
            // Rethrow with the serial number attached if it is missing
            if (e.serialNumber == null) throw InvalidApiKeyException(
                serialNumber = settings.serialNumber,
                webUrl = e.webUrl,
            )
            // This is reached only when the exception already has a serial number, and it stops
            // reconnecting.
            return false
        }

        // Reconnect unless the printer is in cloud mode
        return !probeCloudMode()
    }

    /**
     * Returns true only if the cloud-mode recheck reports that the printer is in cloud mode.
     * Any other failure of the recheck is treated as non-fatal and returns false.
     */
    private suspend fun probeCloudMode(): Boolean {
        // The recheck signals cloud mode only by throwing Centauri2InCloudModeException. A normal
        // return means local mode.
        return try {
            recheckCloudMode()
            false  // succeeded → printer is in local mode → keep retrying
        } catch (e: Centauri2InCloudModeException) {
            Napier.w("Stopping reconnect loop — printer is in cloud mode", tag = logTag)
            true
        } catch (e: CancellationException) {
            // Rethrown so that cancelling the scope is not swallowed by the generic Exception
            // branch below.
            throw e
        } catch (e: Exception) {
            // Non-cloud error (network hiccup, timeout) → don't block reconnect
            Napier.w("Cloud-mode recheck failed (non-fatal), continuing reconnect", tag = logTag, throwable = e)
            // Because this returns false, handleException keeps reconnecting after a transient
            // recheck failure.
            false
        }
    }
}
