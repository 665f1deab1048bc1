/*
 * Connects to a Centauri printer by wiring a request handler, an event handler and a watchdog onto
 * the shared BasePrinterConnection machinery, and builds the transport that carries their traffic.
 * Both handlers get the same connect and disconnect callbacks, and the event handler sends through
 * the request handler. The watchdog takes events from the event handler and calls reconnect. A
 * transport disconnect is routed into handleException, which never refuses a reconnect.
 * printHistory makes two requests in sequence and uses the ids from the first to fetch details in
 * the second.
 */
package de.norlevo.octoapp.engine.centauri.connection

import de.norlevo.octoapp.engine.api.FilesApi
import de.norlevo.octoapp.engine.centauri.CentauriEngineBuilder
import de.norlevo.octoapp.engine.centauri.api.CentauriOctoAppCompanionApi
import de.norlevo.octoapp.engine.centauri.api.CentauriSettingsApi
import de.norlevo.octoapp.engine.centauri.dto.CentauriHistoryDetailsList
import de.norlevo.octoapp.engine.centauri.dto.CentauriHistoryList
import de.norlevo.octoapp.engine.centauri.dto.framework.CentauriRequest
import de.norlevo.octoapp.engine.centauri.dto.framework.CentauriResponse
import de.norlevo.octoapp.engine.centauri.dto.framework.CentauriStatus
import de.norlevo.octoapp.engine.framework.WebsocketWatchdog
import de.norlevo.octoapp.engine.framework.connection.BasePrinterConnection
import de.norlevo.octoapp.engine.framework.json.engineJson
import de.norlevo.octoapp.sharedcommon.http.config.LogLevel
import io.github.aakira.napier.Napier
import io.ktor.client.HttpClient
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive

class CentauriConnection(
    val settings: CentauriEngineBuilder.HttpClientSettings,
    private val logTag: String = settings.general.logTag,
    private val httpClient: () -> HttpClient,
    settingsApi: () -> CentauriSettingsApi,
    companionApi: () -> CentauriOctoAppCompanionApi,
    filesApi: () -> FilesApi,
) : BasePrinterConnection<CentauriRequest.Command, CentauriRequest, CentauriResponse, CentauriStatus, CentauriConnectionTransport>(
    baseUrlRotator = settings.baseUrlRotator,
    httpSettings = settings.general,
    logTag = logTag,
) {

    /**
     * The url lambda reads the rotator's active URL on each call, so an error raised after the URL
     * rotates names the current address rather than the one in use at construction.
     */
    override val requestHandler = CentauriRequestHandler(
        logTag = logTag,
        connect = ::connectIfNeeded,
        disconnect = ::disconnectIfNotNeeded,
        debugLogging = httpSettings.logLevel == LogLevel.Debug,
        url = {
            baseUrlRotator.activeUrl.value.url
        },
        timeout = httpSettings.timeouts.requestTimeout,
    )

    /**
     * This must stay declared after requestHandler, because Kotlin runs property initializers in
     * order and this one passes requestHandler in. scope is wrapped in a lambda so it is read when
     * used, not now.
     */
    override val eventHandler: CentauriEventHandler = CentauriEventHandler(
        logTag = logTag,
        connect = ::connectIfNeeded,
        disconnect = ::disconnectIfNotNeeded,
        filesApi = filesApi,
        settingsApi = settingsApi,
        companionApi = companionApi,
        requestHandler = requestHandler,
        scope = { scope },
    )

    /**
     * This is declared after eventHandler for the same initializer-order reason, since it uses the
     * event handler as its event sink.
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

    override fun createTransport() = CentauriConnectionTransport(
        logTag = logTag,
        settings = settings,
        httpClient = httpClient,
        watchdog = watchdog,
        scope = { scope },
        requestStatus = eventHandler::requestStatus,
        onDisconnected = {
            scope.launch {
                // Passing count 0 means handleException adds no delay here, and its result is not
                // used.
                handleException(IllegalStateException("Mqtt disconnected"), 0)
            }
        },
    )

    override suspend fun handleException(e: Throwable, reconnectCount: Int): Boolean {
        // Counts 0 and 1 retry at once, and from 2 on each attempt first waits one second, so
        // counts 2 and 5 both wait 1s. The exception itself is never inspected.
        if (reconnectCount > 1) {
            delay(1.seconds)
        }
        return true // always try to reconnect
    }

    suspend fun printHistory(): CentauriHistoryDetailsList {
        // First load the ids of all history entries, then the details for these ids
        val rawList = requestHandler.sendRequestWithResult(CentauriRequest(CentauriRequest.Command.GetHistory), false)
        val response = try {
            engineJson.decodeFromString<CentauriHistoryList>(rawList)
        } catch (e: SerializationException) {
            // The raw text is logged before rethrowing so the payload that failed to decode is
            // kept for diagnosis.
            Napier.e("Failed to decode response: $rawList", e, "PrinterRequestHandler")
            throw e
        }

        // Every id from the first response is sent as one JSON array under Id, and an empty
        // history still sends an empty array.
        val rawDetailsList = requestHandler.sendRequestWithResult(
            request = CentauriRequest(
                method = CentauriRequest.Command.GetHistoryDetails,
                params = mapOf(
                    "Id" to JsonArray(response.historyData.map { JsonPrimitive(it) })
                )
            ),
            false,
        )
        val details = try {
            engineJson.decodeFromString<CentauriHistoryDetailsList>(rawDetailsList)
        } catch (e: SerializationException) {
            Napier.e("Failed to decode response: $rawDetailsList", e, "PrinterRequestHandler")
            throw e
        }

        return details
    }
}
