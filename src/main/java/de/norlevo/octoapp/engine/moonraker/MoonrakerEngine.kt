/*
 * Builds a Moonraker printer engine around one MoonrakerConnection, which is created from the base
 * URL rotator and supplies a shared request handler and event handler. Most feature APIs are built
 * on those two handlers, and some also take the rotator and a client from the HTTP client factory.
 * The engine's event source is the connection's event handler, and its base URL is the rotator's
 * active URL flow. On construction it hands the rotator the connection's activity flow, a probe
 * callback and a reconnect action. destroy closes the generic client and then the connection.
 */
package de.norlevo.octoapp.engine.moonraker

import de.norlevo.octoapp.engine.EventSource
import de.norlevo.octoapp.engine.HttpPrinterEngine
import de.norlevo.octoapp.engine.api.FilesApi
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
import de.norlevo.octoapp.engine.framework.BaseUrlRotator
import de.norlevo.octoapp.engine.moonraker.api.MoonrakerExtruderApi
import de.norlevo.octoapp.engine.moonraker.api.MoonrakerFilesApi
import de.norlevo.octoapp.engine.moonraker.api.MoonrakerJobApi
import de.norlevo.octoapp.engine.moonraker.api.MoonrakerMacroApi
import de.norlevo.octoapp.engine.moonraker.api.MoonrakerMaterialApi
import de.norlevo.octoapp.engine.moonraker.api.MoonrakerObicoApi
import de.norlevo.octoapp.engine.moonraker.api.MoonrakerOctoAppCompanionApi
import de.norlevo.octoapp.engine.moonraker.api.MoonrakerOctoEverywhereApi
import de.norlevo.octoapp.engine.moonraker.api.MoonrakerPowerDevicesApi
import de.norlevo.octoapp.engine.moonraker.api.MoonrakerPrinterApi
import de.norlevo.octoapp.engine.moonraker.api.MoonrakerPrinterProfileApi
import de.norlevo.octoapp.engine.moonraker.api.MoonrakerProbeApi
import de.norlevo.octoapp.engine.moonraker.api.MoonrakerSettingsApi
import de.norlevo.octoapp.engine.moonraker.api.MoonrakerSpoolmanApi
import de.norlevo.octoapp.engine.moonraker.api.MoonrakerSystemApi
import de.norlevo.octoapp.engine.moonraker.api.MoonrakerTimelapseApi
import de.norlevo.octoapp.engine.moonraker.api.MoonrakerUserApi
import de.norlevo.octoapp.engine.moonraker.api.MoonrakerVersionApi
import de.norlevo.octoapp.engine.moonraker.connection.MoonrakerConnection
import de.norlevo.octoapp.sharedcommon.Platform
import de.norlevo.octoapp.sharedcommon.http.framework.UrlWithHeaders
import io.github.aakira.napier.Napier
import io.ktor.client.HttpClient
import kotlinx.coroutines.flow.StateFlow

/**
 * httpClient is a factory, not a client. It is called separately for the generic client, the probe
 * API, the Obico and files APIs, and on every probe call.
 */
class MoonrakerEngine(
    private val baseUrlRotator: BaseUrlRotator,
    private val httpClient: () -> HttpClient,
    settings: MoonrakerEngineBuilder.HttpClientSettings,
    platform: Platform,
    apiKey: String?,
    allowWebSocketTransport: Boolean,
) : HttpPrinterEngine {
    private val tag = "MoonrakerEngine"
    /**
     * The probe lambda calls the private probe with throwException left false, so each probe the
     * connection triggers builds its own MoonrakerProbeApi.
     */
    private val connection = MoonrakerConnection(
        baseUrlRotator = baseUrlRotator,
        httpClient = httpClient,
        platform = platform,
        apiKey = apiKey,
        settings = settings,
        probe = { probe(baseUrlRotator) },
        allowWebSocketTransport = allowWebSocketTransport
    )
    /**
     * This is the one client destroy closes here. genericRequest reuses it for every call.
     */
    private val genericHttpClient = httpClient()
    /**
     * Only userApi uses this instance, because probe() constructs a fresh probe API each time
     * instead.
     */
    private val probeApi = MoonrakerProbeApi(baseUrlRotator, httpClient())


    override val eventSource: EventSource = connection.eventHandler
    override val baseUrl: StateFlow<UrlWithHeaders> = baseUrlRotator.activeUrl
    override val jobApi = MoonrakerJobApi(
        requestHandler = connection.requestHandler,
        eventHandler = connection.eventHandler
    )
    override val printerApi: PrinterApi = MoonrakerPrinterApi(
        requestHandler = connection.requestHandler,
        eventHandler = connection.eventHandler,
    )
    override val printerProfileApi: PrinterProfileApi = MoonrakerPrinterProfileApi(
        requestHandler = connection.requestHandler
    )
    override val systemApi: SystemApi = MoonrakerSystemApi(
        requestHandler = connection.requestHandler,
        eventHandler = connection.eventHandler,
        httpClient = httpClient,
        baseUrlRotator = baseUrlRotator
    )
    /**
     * systemInfo is read through a lambda, so systemApi is only queried when settings need it.
     * Because systemApi is declared above, it is already initialized by the time this property is
     * built.
     */
    override val settingsApi: SettingsApi = MoonrakerSettingsApi(
        requestHandler = connection.requestHandler,
        eventHandler = connection.eventHandler,
        systemInfo = { systemApi.getSystemInfo() }
    )
    override val userApi: UserApi = MoonrakerUserApi(
        probeApi = probeApi,
    )
    override val versionApi: VersionApi = MoonrakerVersionApi(
        requestHandler = connection.requestHandler
    )
    override val materialsApi: MaterialsApi = MoonrakerMaterialApi(
        MoonrakerSpoolmanApi(
            requestHandler = connection.requestHandler,
            eventHandler = connection.eventHandler
        )
    )
    override val obicoApi: ObicoApi = MoonrakerObicoApi(connection.requestHandler,
        baseUrlRotator,
        httpClient()
    )
    override val octoEverywhereApi: OctoEverywhereApi = MoonrakerOctoEverywhereApi(connection.requestHandler)
    override val octoAppCompanionApi: OctoAppCompanionApi = MoonrakerOctoAppCompanionApi(connection.requestHandler)
    /**
     * Power devices get a second MoonrakerPrinterApi instance built on the same handlers, not the
     * printerApi property above.
     */
    override val powerDevicesApi: PowerDevicesApi = MoonrakerPowerDevicesApi(
        requestHandler = connection.requestHandler,
        eventHandler = connection.eventHandler,
        printerApi = MoonrakerPrinterApi(
            requestHandler = connection.requestHandler,
            eventHandler = connection.eventHandler
        )
    )
    /**
     * Kept under its concrete type so timelapseApi can receive it, while filesApi exposes the same
     * object through the interface.
     */
    private val moonrakerFilesApi = MoonrakerFilesApi(
        baseUrlRotator = baseUrlRotator,
        httpClient = httpClient(),
        requestHandler = connection.requestHandler,
        eventHandler = connection.eventHandler
    )
    override val filesApi: FilesApi = moonrakerFilesApi
    override val timelapseApi: TimelapseApi = MoonrakerTimelapseApi(
        filesApi = moonrakerFilesApi,
        requestHandler = connection.requestHandler,
    )
    /**
     * These two are public members outside HttpPrinterEngine, so callers need the concrete
     * MoonrakerEngine type to reach them.
     */
    val extruderApi = MoonrakerExtruderApi(connection.requestHandler)
    val macroApi = MoonrakerMacroApi(connection.requestHandler)


    /**
     * Runs after all property initializers above, so the connection and its event handler exist
     * before the rotator starts consuming their activity flow. Its flowScope action reconnects the
     * connection.
     */
    init {
        Napier.i("New engine for ${baseUrl.value} (this=$this)", tag = tag)
        baseUrlRotator.consumeActiveFlow(
            active = connection.eventHandler.active,
            update = ::probe,
            flowScope = { connection.reconnect() }
        )
    }

    /**
     * throwException is passed straight to the probe API, and each call obtains a new client from
     * the factory.
     */
    private suspend fun probe(baseUrlRotator: BaseUrlRotator, throwException: Boolean = false): Boolean {
        val api = MoonrakerProbeApi(baseUrlRotator, httpClient())
        return api.probe(throwException)
    }


    /**
     * The rotator supplies the current URL with headers, and the block always gets
     * genericHttpClient alongside it. The block's result, or its failure, comes back through
     * baseUrlRotator.request.
     */
    override suspend fun <T> genericRequest(block: suspend (UrlWithHeaders, HttpClient) -> T) = baseUrlRotator.request {
        block(it, genericHttpClient)
    }

    /**
     * Passes ignoreThresholds = true, so an upgrade is considered regardless of thresholds. The
     * string labels the trigger.
     */
    override suspend fun notifyConnectionChange() {
        baseUrlRotator.considerUpgradingConnection("notify-connection-change", ignoreThresholds = true)
    }

    /**
     * Same check as notifyConnectionChange, but with thresholds respected.
     */
    override suspend fun considerConnectionChange() {
        baseUrlRotator.considerUpgradingConnection("consider-connection-change", ignoreThresholds = false)
    }

    override suspend fun probe(throwException: Boolean) = probe(
        baseUrlRotator = baseUrlRotator,
        throwException = throwException
    )

    /**
     * Closes the generic client first and then the connection. The clients handed to the probe,
     * Obico and files APIs are not closed here.
     */
    override fun destroy() {
        genericHttpClient.close()
        connection.destroy()
    }
}
