/*
 * Assembles the OctoPrint HttpPrinterEngine, in which every API object shares one BaseUrlRotator
 * and one HttpClient, so all requests go to the rotator's active base URL. Events come from
 * OctoHttpEventTransport and are pushed into OctoEventSource, which starts and stops that
 * transport through callbacks. At construction the rotator is handed the event source's activity
 * flow, a version-endpoint probe and a reconnect action. destroy disconnects the transport and
 * then cancels the job it runs under.
 */
package de.norlevo.octoapp.engine.octoprint

import de.norlevo.octoapp.engine.EventSource
import de.norlevo.octoapp.engine.HttpPrinterEngine
import de.norlevo.octoapp.engine.api.AggregatorMaterialsApi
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
import de.norlevo.octoapp.engine.framework.BaseUrlRotator
import de.norlevo.octoapp.engine.framework.Constants
import de.norlevo.octoapp.engine.framework.urlFromPath
import de.norlevo.octoapp.engine.octoprint.api.OctoFilesApi
import de.norlevo.octoapp.engine.octoprint.api.OctoJobApi
import de.norlevo.octoapp.engine.octoprint.api.OctoLoginApi
import de.norlevo.octoapp.engine.octoprint.api.OctoObicoApi
import de.norlevo.octoapp.engine.octoprint.api.OctoOctoAppCompanionApi
import de.norlevo.octoapp.engine.octoprint.api.OctoOctoEverywhereApi
import de.norlevo.octoapp.engine.octoprint.api.OctoPowerDevicesApi
import de.norlevo.octoapp.engine.octoprint.api.OctoPrinterApi
import de.norlevo.octoapp.engine.octoprint.api.OctoSettingsApi
import de.norlevo.octoapp.engine.octoprint.api.OctoPrinterProfileApi
import de.norlevo.octoapp.engine.octoprint.api.OctoSystemApi
import de.norlevo.octoapp.engine.octoprint.api.OctoUserApi
import de.norlevo.octoapp.engine.octoprint.api.OctoTimelapseApi
import de.norlevo.octoapp.engine.octoprint.api.OctoVersionApi
import de.norlevo.octoapp.engine.octoprint.api.plugins.cancelobject.CancelObjectApi
import de.norlevo.octoapp.engine.octoprint.api.plugins.materials.FilamentManagerApi
import de.norlevo.octoapp.engine.octoprint.api.plugins.octolapse.OctolapseApi
import de.norlevo.octoapp.engine.octoprint.api.plugins.power.EnclosureApi
import de.norlevo.octoapp.engine.octoprint.api.plugins.power.GpioControlApi
import de.norlevo.octoapp.engine.octoprint.api.plugins.power.MyStromApi
import de.norlevo.octoapp.engine.octoprint.api.plugins.power.OctoHueApi
import de.norlevo.octoapp.engine.octoprint.api.plugins.power.OctoRelayApi
import de.norlevo.octoapp.engine.octoprint.api.plugins.power.OphomApi
import de.norlevo.octoapp.engine.octoprint.api.plugins.power.PsuControlApi
import de.norlevo.octoapp.engine.octoprint.api.plugins.power.TasmotaApi
import de.norlevo.octoapp.engine.octoprint.api.plugins.power.TpLinkSmartPlugApi
import de.norlevo.octoapp.engine.octoprint.api.plugins.power.TradfriApi
import de.norlevo.octoapp.engine.octoprint.api.plugins.power.UsbRelayControlApi
import de.norlevo.octoapp.engine.octoprint.api.plugins.power.WS281xApi
import de.norlevo.octoapp.engine.octoprint.api.plugins.power.WemoSwitchApi
import de.norlevo.octoapp.engine.octoprint.event.OctoEventSource
import de.norlevo.octoapp.engine.octoprint.event.OctoHttpEventTransport
import de.norlevo.octoapp.sharedcommon.http.framework.UrlWithHeaders
import io.github.aakira.napier.Napier
import io.ktor.client.HttpClient
import io.ktor.client.request.get
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.StateFlow

class OctoPrintEngine(
    private val baseUrlRotator: BaseUrlRotator,
    private val httpClient: HttpClient,
    interpolateEvents: Boolean = false,
) : HttpPrinterEngine {
    private val tag = "OctoPrintEngine"
    /**
     * This is the parent job of the transport and is cancelled in destroy. Because it is a
     * SupervisorJob, a failing child does not cancel the other children.
     */
    private val job = SupervisorJob()
    private val loginApi = OctoLoginApi(baseUrlRotator, httpClient)
    /**
     * The start and stop lambdas read transport only when they are invoked, not when they are
     * created. That is why the event source can be declared before the transport it controls.
     */
    private val octoEventSource: OctoEventSource = OctoEventSource(
        interpolateEvents = interpolateEvents,
        startTransport = { transport.connect() },
        stopTransport = { transport.disconnect() },
    )
    /**
     * loginApi is passed as a lambda so the transport reads it when it needs to authenticate. The
     * event source is the sink for received events, and onCurrentReceived does nothing here.
     */
    private val transport = OctoHttpEventTransport(
        parentJob = job,
        parenTag = tag,
        loginApi = { loginApi },
        eventSink = octoEventSource,
        baseUrlRotator = baseUrlRotator,
        httpClient = httpClient,
        onCurrentReceived = {},
    )

    override val eventSource: EventSource = octoEventSource
    /**
     * This mirrors the rotator's active URL, so it changes whenever the rotator switches URLs.
     */
    override val baseUrl: StateFlow<UrlWithHeaders> = baseUrlRotator.activeUrl
    override val jobApi: JobApi = OctoJobApi(baseUrlRotator, httpClient)
    override val printerApi: PrinterApi = OctoPrinterApi(baseUrlRotator, httpClient)
    override val settingsApi: SettingsApi = OctoSettingsApi(baseUrlRotator, httpClient)
    override val versionApi: VersionApi = OctoVersionApi(baseUrlRotator, httpClient)
    override val filesApi: FilesApi = OctoFilesApi(baseUrlRotator, httpClient)
    /**
     * Power devices are gathered from thirteen plugin-specific APIs that share the same rotator
     * and client, and OctoPowerDevicesApi combines them into one PowerDevicesApi.
     */
    override val powerDevicesApi: PowerDevicesApi = OctoPowerDevicesApi(
        listOf(
            PsuControlApi(baseUrlRotator, httpClient),
            TasmotaApi(baseUrlRotator, httpClient),
            TradfriApi(baseUrlRotator, httpClient),
            TpLinkSmartPlugApi(baseUrlRotator, httpClient),
            WemoSwitchApi(baseUrlRotator, httpClient),
            OctoRelayApi(baseUrlRotator, httpClient),
            OctoHueApi(baseUrlRotator, httpClient),
            UsbRelayControlApi(baseUrlRotator, httpClient),
            GpioControlApi(baseUrlRotator, httpClient),
            EnclosureApi(baseUrlRotator, httpClient),
            OphomApi(baseUrlRotator, httpClient),
            MyStromApi(baseUrlRotator, httpClient),
            WS281xApi(baseUrlRotator, httpClient),
        )
    )
    /**
     * This API and cancelObjectApi are public but not part of HttpPrinterEngine, so callers reach
     * them only through the concrete OctoPrintEngine type.
     */
    val octolapseApi = OctolapseApi(baseUrlRotator, httpClient)
    override val printerProfileApi: PrinterProfileApi = OctoPrinterProfileApi(baseUrlRotator, httpClient)
    override val systemApi: SystemApi = OctoSystemApi(baseUrlRotator, httpClient)
    override val userApi: UserApi = OctoUserApi(baseUrlRotator, httpClient)
    /**
     * The aggregator is given a single source here, the FilamentManager plugin.
     */
    override val materialsApi: MaterialsApi = AggregatorMaterialsApi(listOf(FilamentManagerApi(baseUrlRotator, httpClient)))
    override val obicoApi: ObicoApi = OctoObicoApi(baseUrlRotator, httpClient)
    override val octoEverywhereApi: OctoEverywhereApi = OctoOctoEverywhereApi(baseUrlRotator, httpClient)
    override val octoAppCompanionApi: OctoAppCompanionApi = OctoOctoAppCompanionApi(baseUrlRotator, httpClient)
    val cancelObjectApi = CancelObjectApi(baseUrlRotator, httpClient)
    override val timelapseApi: TimelapseApi = OctoTimelapseApi(baseUrlRotator, httpClient)

    init {
        Napier.i("New engine for ${baseUrl.value} (this=$this)", tag = tag)
        // Passes the rotator the event source's active flow, a probe that reports failure as false
        // instead of throwing, and the transport's connect action.
        baseUrlRotator.consumeActiveFlow(
            octoEventSource.active,
            { rotator -> probe(rotator, throwException = false) },
            { transport.connect() }
        )
    }

    /**
     * Both calls ask the rotator to consider upgrading the connection under a reason label. A
     * notification ignores the rotator's thresholds, while a periodic consideration respects them.
     */
    override suspend fun notifyConnectionChange() = baseUrlRotator.considerUpgradingConnection("notify-connection-change", ignoreThresholds = true)

    override suspend fun considerConnectionChange() = baseUrlRotator.considerUpgradingConnection("consider-connection-change", ignoreThresholds = false)

    override suspend fun probe(throwException: Boolean) = probe(baseUrlRotator, throwException)

    /**
     * OctoPrint answers its version endpoint; anything else (or a failure) is no OctoPrint.
     */
    private suspend fun probe(baseUrlRotator: BaseUrlRotator, throwException: Boolean) = try {
        // The result is true whenever the GET completes without throwing; the response body is
        // never read.
        baseUrlRotator.request { baseUrl ->
            httpClient.get {
                // The probe request is tagged with Constants.SuppressBrokenSetup, so client code
                // keyed on that attribute can tell probes apart from normal requests.
                attributes.put(Constants.SuppressBrokenSetup, true)
                urlFromPath(baseUrl, "api", "version")
            }
            true
        }
    } catch (e: Exception) {
        // With throwException set, the original exception reaches the caller; otherwise it is
        // logged and the probe reports false.
        if (throwException) throw e
        Napier.w(tag = tag, message = "Probe failed: ${e::class.simpleName}: ${e.message}")
        false
    }

    override fun destroy() {
        // The transport is disconnected before its parent job is cancelled.
        transport.disconnect()
        job.cancel()
    }

    /**
     * Runs an arbitrary request through the rotator, giving the block the active URL and the
     * shared client.
     */
    override suspend fun <T> genericRequest(block: suspend (UrlWithHeaders, HttpClient) -> T) = baseUrlRotator.request { block(it, httpClient) }
}
