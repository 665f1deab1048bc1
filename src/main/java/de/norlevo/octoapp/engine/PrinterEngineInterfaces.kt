package de.norlevo.octoapp.engine

import de.norlevo.octoapp.engine.api.FilesApi
import de.norlevo.octoapp.engine.api.JobApi
import de.norlevo.octoapp.engine.api.MaterialsApi
import de.norlevo.octoapp.engine.api.MmuApi
import de.norlevo.octoapp.engine.api.ObicoApi
import de.norlevo.octoapp.engine.api.OctoAppCompanionApi
import de.norlevo.octoapp.engine.api.OctoEverywhereApi
import de.norlevo.octoapp.engine.api.PowerDevicesApi
import de.norlevo.octoapp.engine.api.PrinterApi
import de.norlevo.octoapp.engine.api.PrinterProfileApi
import de.norlevo.octoapp.engine.api.SettingsApi
import de.norlevo.octoapp.engine.api.SystemApi
import de.norlevo.octoapp.engine.api.TimelapseApi
import de.norlevo.octoapp.engine.api.UserApi
import de.norlevo.octoapp.engine.api.VersionApi
import de.norlevo.octoapp.engine.framework.BaseUrlRotator
import de.norlevo.octoapp.engine.framework.ExceptionInspector
import de.norlevo.octoapp.engine.models.event.Event
import de.norlevo.octoapp.engine.models.event.Message
import de.norlevo.octoapp.engine.models.files.FileReference
import de.norlevo.octoapp.sharedcommon.http.config.HttpClientSettings
import de.norlevo.octoapp.sharedcommon.http.framework.UrlWithHeaders
import io.ktor.client.HttpClient
import kotlin.time.Duration
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow

/**
 * One printer reached through one platform (OctoPrint, Moonraker, Bambu Lab, Centauri, Centauri 2):
 * its live events, its URL in use and the APIs for everything else. The casts to the platforms
 * and [use] are in PrinterEngine.kt.
 */
interface PrinterEngine {
    val eventSource: EventSource
    val baseUrl: StateFlow<UrlWithHeaders>
    val jobApi: JobApi
    val printerApi: PrinterApi
    val printerProfileApi: PrinterProfileApi
    val systemApi: SystemApi
    val settingsApi: SettingsApi
    val userApi: UserApi
    val versionApi: VersionApi
    val materialsApi: MaterialsApi
    val obicoApi: ObicoApi
    val octoEverywhereApi: OctoEverywhereApi
    val octoAppCompanionApi: OctoAppCompanionApi
    val powerDevicesApi: PowerDevicesApi
    val filesApi: FilesApi
    val timelapseApi: TimelapseApi

    /**
     * Null for printers without a material unit.
     */
    val mmuApi: MmuApi? get() = null

    /**
     * The network changed: look for a better URL now.
     */
    suspend fun notifyConnectionChange()

    /**
     * Look for a better URL, unless that was done recently.
     */
    suspend fun considerConnectionChange()

    /**
     * Whether the printer answers at the active URL. With throwException a failure is thrown
     * instead of returning false.
     */
    suspend fun probe(throwException: Boolean): Boolean

    fun destroy()
}

/**
 * An engine that can run any HTTP request against the printer's active URL.
 */
interface HttpPrinterEngine : PrinterEngine {
    suspend fun <T> genericRequest(block: suspend (UrlWithHeaders, HttpClient) -> T): T
}

/**
 * The live events of a printer. Collecting [eventFlow] keeps the connection open; [tag] names the
 * collector in the logs.
 */
interface EventSource {
    fun eventFlow(tag: String, config: Config = Config()): Flow<Event>

    /**
     * The same events, without asking for a connection.
     */
    fun passiveEventFlow(): Flow<Event>

    suspend fun injectInterpolatedTemperatureTarget(targets: Map<String, Float>)
    suspend fun injectInterpolatedPrintStart(file: FileReference.File)
    suspend fun injectInterpolatedEvent(event: (Message.Current) -> Message.Event)

    /**
     * A collector with an update interval is content with an update that often; while all are, an
     * engine may keep a lighter connection.
     */
    data class Config(val updateInterval: Duration? = null)
}

interface EventSink {
    suspend fun emitEvent(e: Event)
}

/**
 * The builders of the engines. Their build functions take a block that fills a [Scope].
 */
interface PrinterEngineBuilder {
    interface Scope {
        var baseUrls: List<UrlWithHeaders>
        var apiKey: String?
        var httpClientSettings: HttpClientSettings?
        var interpolateEvents: Boolean
        var exceptionInspector: ExceptionInspector
        var websocketWatchdogEnabled: Boolean
        var allowWebSocketTransport: Boolean
    }
}

/**
 * What an engine's connection and HTTP clients are set up from.
 */
interface PrinterEngineHttpClientSettings {
    val general: HttpClientSettings
    val baseUrlRotator: BaseUrlRotator
    val apiKey: String?
    val websocketWatchdogEnabled: Boolean
    val exceptionInspector: ExceptionInspector
}
