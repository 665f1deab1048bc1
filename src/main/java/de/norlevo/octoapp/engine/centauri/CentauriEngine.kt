/*
 * Builds a printer engine in which one shared CentauriConnection backs most of the API objects,
 * which are exposed through the HttpPrinterEngine interface. The connection receives lambdas
 * rather than instances for the settings, companion and files APIs, because those properties are
 * declared after it. The rotator picks the active base URL, and init hooks it to the connection's
 * active state with a probe callback and a reconnect callback. HTTP clients come from a factory,
 * so probes and generic requests each call httpClient() for their client.
 */
package de.norlevo.octoapp.engine.centauri

import de.norlevo.octoapp.engine.EventSource
import de.norlevo.octoapp.engine.HttpPrinterEngine
import de.norlevo.octoapp.engine.api.FilesApi
import de.norlevo.octoapp.engine.api.JobApi
import de.norlevo.octoapp.engine.api.MaterialsApi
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
import de.norlevo.octoapp.engine.centauri.api.CentauriFilesApi
import de.norlevo.octoapp.engine.centauri.api.CentauriJobApi
import de.norlevo.octoapp.engine.centauri.api.CentauriMaterialsApi
import de.norlevo.octoapp.engine.centauri.api.CentauriOctoAppCompanionApi
import de.norlevo.octoapp.engine.centauri.api.CentauriOctoEverywhereApi
import de.norlevo.octoapp.engine.centauri.api.CentauriPowerDevicesApi
import de.norlevo.octoapp.engine.centauri.api.CentauriPrinterApi
import de.norlevo.octoapp.engine.centauri.api.CentauriPrinterProfileApi
import de.norlevo.octoapp.engine.centauri.api.CentauriProbeApi
import de.norlevo.octoapp.engine.centauri.api.CentauriSettingsApi
import de.norlevo.octoapp.engine.centauri.api.CentauriSystemApi
import de.norlevo.octoapp.engine.centauri.api.CentauriTimelapseApi
import de.norlevo.octoapp.engine.centauri.api.CentauriUserApi
import de.norlevo.octoapp.engine.centauri.api.CentauriVersionApi
import de.norlevo.octoapp.engine.centauri.api.CentauriWebcamApi
import de.norlevo.octoapp.engine.centauri.connection.CentauriConnection
import de.norlevo.octoapp.engine.framework.BaseUrlRotator
import de.norlevo.octoapp.sharedcommon.http.framework.UrlWithHeaders
import io.github.aakira.napier.Napier
import io.ktor.client.HttpClient
import kotlinx.coroutines.flow.StateFlow

class CentauriEngine(
    private val baseUrlRotator: BaseUrlRotator,
    internal val httpClient: () -> HttpClient,
    settings: CentauriEngineBuilder.HttpClientSettings,
) : HttpPrinterEngine {
    private val tag = "CentauriEngine"
    /**
     * The lambdas defer reading elegooSettingsApi, elegooOctoAppCompanionApi and filesApi, which
     * Kotlin initializes later in declaration order; if CentauriConnection invoked one while it is
     * being constructed, the field would still be unset.
     */
    private val connection = CentauriConnection(
        settings = settings,
        httpClient = httpClient,
        settingsApi = { elegooSettingsApi },
        companionApi = { elegooOctoAppCompanionApi },
        filesApi = { filesApi }
    )
    /**
     * These typed private references keep the Centauri-specific methods, such as
     * downloadThumbnail, reachable while the overrides below expose the same objects as the
     * generic interfaces.
     */
    private val elegooFileApi: CentauriFilesApi = CentauriFilesApi(connection, httpClient)
    private val elegooSettingsApi: CentauriSettingsApi = CentauriSettingsApi(connection)
    private val elegooOctoAppCompanionApi: CentauriOctoAppCompanionApi = CentauriOctoAppCompanionApi(connection)
    override val eventSource: EventSource = connection.eventHandler
    override val baseUrl: StateFlow<UrlWithHeaders> = baseUrlRotator.activeUrl
    override val jobApi: JobApi = CentauriJobApi(connection)
    /**
     * The getter throws on each access rather than at construction, so the engine builds normally
     * and only callers touching Obico fail.
     */
    override val obicoApi: ObicoApi
        get() = throw UnsupportedOperationException("Not supported on Centauri")
    override val printerApi: PrinterApi = CentauriPrinterApi(connection)
    override val printerProfileApi: PrinterProfileApi = CentauriPrinterProfileApi(connection)
    override val systemApi: SystemApi = CentauriSystemApi(connection)
    override val settingsApi: SettingsApi = elegooSettingsApi
    /**
     * The user, materials and OctoEverywhere APIs are built without the connection.
     */
    override val userApi: UserApi = CentauriUserApi()
    override val versionApi: VersionApi = CentauriVersionApi(connection)
    override val materialsApi: MaterialsApi = CentauriMaterialsApi()
    override val octoEverywhereApi: OctoEverywhereApi = CentauriOctoEverywhereApi()
    override val octoAppCompanionApi: OctoAppCompanionApi = elegooOctoAppCompanionApi
    override val powerDevicesApi: PowerDevicesApi = CentauriPowerDevicesApi(connection)
    override val filesApi: FilesApi = elegooFileApi
    override val timelapseApi: TimelapseApi = CentauriTimelapseApi(connection, httpClient = httpClient)
    /**
     * Not part of HttpPrinterEngine, so callers reach it only through a CentauriEngine reference.
     */
    val webcamApi = CentauriWebcamApi(connection)

    /**
     * init runs after every property initializer above, so the connection and all API fields exist
     * before the rotator can fire either callback; the probe callback passes throwException =
     * false.
     */
    init {
        Napier.i("New engine for ${baseUrl.value} (this=$this)", tag = tag)
        baseUrlRotator.consumeActiveFlow(
            connection.eventHandler.active,
            { rotator -> probe(rotator, throwException = false) },
            { connection.reconnect() }
        )
    }

    /**
     * ignoreThresholds = true makes the rotator reconsider the URL even when it otherwise would not.
     */
    override suspend fun notifyConnectionChange() = baseUrlRotator.considerUpgradingConnection("notify-connection-change", ignoreThresholds = true)

    /**
     * Same entry point as notifyConnectionChange, but with ignoreThresholds = false the rotator
     * keeps its usual thresholds.
     */
    override suspend fun considerConnectionChange() = baseUrlRotator.considerUpgradingConnection("consider-connection-change", ignoreThresholds = false)

    override suspend fun probe(throwException: Boolean) = probe(baseUrlRotator, throwException)

    /**
     * Takes the rotator as a parameter so the init callback can probe with the rotator it is
     * handed; each call builds a new CentauriProbeApi with a freshly created client.
     */
    private suspend fun probe(baseUrlRotator: BaseUrlRotator, throwException: Boolean) = CentauriProbeApi(
        httpClient = httpClient()
    ).probe(baseUrlRotator, throwException)

    /**
     * Tears down the shared connection that every connection-based API above depends on.
     */
    override fun destroy() {
        connection.destroy()
    }

    /**
     * Paths use a "thumbnail:" prefix: require throws IllegalArgumentException without it, and
     * "thumbnail:a/b.png" is fetched as "a/b.png"; check isThumbnailPath first.
     */
    suspend fun downloadThumbnail(path: String): ByteArray {
        require(path.startsWith("thumbnail:"))
        return elegooFileApi.downloadThumbnail(path.removePrefix("thumbnail:"))
    }

    fun isThumbnailPath(path: String) = path.startsWith("thumbnail:")

    /**
     * The rotator supplies the URL and headers to use, and each invocation of the block receives a
     * newly created client from the factory.
     */
    override suspend fun <T> genericRequest(block: suspend (headers: UrlWithHeaders, httpClient: HttpClient) -> T) = baseUrlRotator.request { headers ->
        block(headers, httpClient())
    }
}
