/*
 * Builds a Centauri 2 printer engine: one shared connection feeds most of the API objects, which
 * are then exposed through the HttpPrinterEngine interface. The connection gets lambdas instead of
 * the files, companion and settings APIs because those APIs are created after it and need it as a
 * constructor argument. At startup the base URL rotator is tied to the event handler's active
 * state, so URL changes trigger a probe and a reconnect. Generic requests also go through the
 * rotator. Thumbnails are addressed by prefixed pseudo-paths that are split into a file id and a
 * relative path.
 */
package de.norlevo.octoapp.engine.centauri2

import de.norlevo.octoapp.engine.EventSource
import de.norlevo.octoapp.engine.HttpPrinterEngine
import de.norlevo.octoapp.engine.api.FilesApi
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
import de.norlevo.octoapp.engine.centauri2.api.Centauri2CanvasApi
import de.norlevo.octoapp.engine.centauri2.api.Centauri2FilesApi
import de.norlevo.octoapp.engine.centauri2.api.Centauri2JobApi
import de.norlevo.octoapp.engine.centauri2.api.Centauri2MaterialsApi
import de.norlevo.octoapp.engine.centauri2.api.Centauri2MmuApi
import de.norlevo.octoapp.engine.centauri2.api.Centauri2OctoAppCompanionApi
import de.norlevo.octoapp.engine.centauri2.api.Centauri2OctoEverywhereApi
import de.norlevo.octoapp.engine.centauri2.api.Centauri2PowerDevicesApi
import de.norlevo.octoapp.engine.centauri2.api.Centauri2PrinterApi
import de.norlevo.octoapp.engine.centauri2.api.Centauri2PrinterProfileApi
import de.norlevo.octoapp.engine.centauri2.api.Centauri2ProbeApi
import de.norlevo.octoapp.engine.centauri2.api.Centauri2SettingsApi
import de.norlevo.octoapp.engine.centauri2.api.Centauri2SystemApi
import de.norlevo.octoapp.engine.centauri2.api.Centauri2TimelapseApi
import de.norlevo.octoapp.engine.centauri2.api.Centauri2UserApi
import de.norlevo.octoapp.engine.centauri2.api.Centauri2VersionApi
import de.norlevo.octoapp.engine.centauri2.api.Centauri2WebcamApi
import de.norlevo.octoapp.engine.centauri2.connection.Centauri2Connection
import de.norlevo.octoapp.engine.framework.BaseUrlRotator
import de.norlevo.octoapp.sharedcommon.http.framework.UrlWithHeaders

import io.github.aakira.napier.Napier
import io.ktor.client.HttpClient

import kotlinx.coroutines.flow.StateFlow

class Centauri2Engine(
    private val baseUrlRotator: BaseUrlRotator,
    private val httpClient: () -> HttpClient,
    httpSettings: Centauri2EngineBuilder.HttpClientSettings,
) : HttpPrinterEngine {

    private val tag = "Centauri2Engine"
    /**
     * The lambdas read the API properties only when invoked; these properties are assigned on
     * later lines, so invoking a lambda while the constructor is still running would see unset
     * fields.
     */
    private val connection = Centauri2Connection(
        settings = httpSettings,
        httpClient = httpClient,
        filesApi = { centauri2FilesApi },
        companionApi = { centauri2CompanionApi },
        settingsApi = { centauri2SettingsApi },
        recheckCloudMode = {
            centauri2ProbeApi.recheckCloudMode()
        },
    )

    /**
     * A single canvas API instance is shared by the files API and the MMU API.
     */
    private val centauri2CanvasApi: Centauri2CanvasApi = Centauri2CanvasApi(connection)
    private val centauri2FilesApi: Centauri2FilesApi = Centauri2FilesApi(connection, httpClient, centauri2CanvasApi)
    private val centauri2CompanionApi: Centauri2OctoAppCompanionApi = Centauri2OctoAppCompanionApi(connection)
    private val centauri2SettingsApi: Centauri2SettingsApi = Centauri2SettingsApi(connection)
    /**
     * The probe API does not use the connection; it works directly against the rotator and the
     * HTTP client factory.
     */
    private val centauri2ProbeApi: Centauri2ProbeApi = Centauri2ProbeApi(
        settings = httpSettings,
        httpClient = httpClient,
        baseUrlRotator = baseUrlRotator,
    )
    override val eventSource: EventSource = connection.eventHandler
    override val baseUrl: StateFlow<UrlWithHeaders> = baseUrlRotator.activeUrl
    override val jobApi = Centauri2JobApi(connection)
    override val printerApi: PrinterApi = Centauri2PrinterApi(connection)
    override val printerProfileApi: PrinterProfileApi = Centauri2PrinterProfileApi(connection)
    override val systemApi: SystemApi = Centauri2SystemApi(connection)
    override val settingsApi: SettingsApi = centauri2SettingsApi
    /**
     * Passes throwException = true, so a failed probe reaches user API callers as an exception
     * rather than as a false result.
     */
    override val userApi: UserApi = Centauri2UserApi(probe = { probe(throwException = true) })
    override val versionApi: VersionApi = Centauri2VersionApi(connection)
    override val materialsApi: MaterialsApi = Centauri2MaterialsApi()
    /**
     * The getter throws on every read, so callers must not touch this property for this engine.
     */
    override val obicoApi: ObicoApi
        get() = throw UnsupportedOperationException("Not supported on Centauri 2")
    override val octoEverywhereApi: OctoEverywhereApi = Centauri2OctoEverywhereApi()
    override val octoAppCompanionApi: OctoAppCompanionApi = centauri2CompanionApi
    override val powerDevicesApi: PowerDevicesApi = Centauri2PowerDevicesApi(connection)
    override val filesApi: FilesApi = centauri2FilesApi
    override val timelapseApi: TimelapseApi = Centauri2TimelapseApi(connection, httpClient)
    val webcamApi = Centauri2WebcamApi(connection)
    override val mmuApi: MmuApi = Centauri2MmuApi(centauri2CanvasApi)

    /**
     * Runs after all property initializers above, so every API referenced by the lambdas below
     * already exists.
     */
    init {
        Napier.i("New engine for ${baseUrl.value} (this=$this)", tag = tag)
        // Each update probes with the rotator handed in, using throwException = false so a failing
        // URL yields false instead of an exception; the flowScope block reconnects the shared
        // connection.
        baseUrlRotator.consumeActiveFlow(
            active = connection.eventHandler.active,
            update = { probe(baseUrlRotator = it, throwException = false) },
            flowScope = {
                connection.reconnect()
            },
        )
    }

    /**
     * Differs from considerConnectionChange only in the reason string and in passing true instead
     * of false.
     */
    override suspend fun notifyConnectionChange() {
        baseUrlRotator.considerUpgradingConnection("notify-connection-change", true)
    }

    override suspend fun considerConnectionChange() {
        baseUrlRotator.considerUpgradingConnection("consider-connection-change", false)
    }

    /**
     * Takes the rotator as a parameter so the rotator's update callback can probe with the
     * instance it supplies; the public overload below passes the engine's own rotator.
     */
    private suspend fun probe(baseUrlRotator: BaseUrlRotator, throwException: Boolean): Boolean = centauri2ProbeApi.probe(
        baseUrlRotator = baseUrlRotator,
        throwException = throwException,
    )

    override suspend fun probe(throwException: Boolean): Boolean = probe(baseUrlRotator, throwException)

    /**
     * Returns whatever the probe API has cached, which may be null.
     */
    fun getCachedSerialNumber(): String? = centauri2ProbeApi.cachedSerialNumber

    /**
     * Only the connection is torn down; the API objects are not released individually.
     */
    override fun destroy() = connection.destroy()

    /**
     * For example, "carbon2_thumbnail:abc/thumbs/a.png" gives fileId "abc" and relative path
     * "thumbs/a.png". Without a slash, both parts become the whole remainder. A path without the
     * prefix fails require with IllegalArgumentException.
     */
    suspend fun downloadThumbnail(path: String): ByteArray {
        require(path.startsWith("carbon2_thumbnail:"))
        val pathInfo = path.removePrefix("carbon2_thumbnail:")
        val fileId = pathInfo.substringBefore("/")
        val thumbnailRelativePath = pathInfo.substringAfter("/")
        return centauri2FilesApi.downloadThumbnail(thumbnailRelativePath, fileId)
    }

    /**
     * Uses the same prefix that downloadThumbnail requires, so callers can check a path before
     * calling it.
     */
    fun isThumbnailPath(path: String) = path.startsWith("carbon2_thumbnail:")

    /**
     * The client factory is invoked on every call, inside the rotator's request, so each attempt
     * gets the HttpClient the factory returns at that moment.
     */
    override suspend fun <T> genericRequest(block: suspend (UrlWithHeaders, HttpClient) -> T): T =
        baseUrlRotator.request { baseUrl -> block(baseUrl, httpClient()) }
}
