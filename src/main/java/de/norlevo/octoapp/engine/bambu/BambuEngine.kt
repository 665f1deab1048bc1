/*
 * Builds the printer engine for a Bambu printer around one BambuConnection; the files, companion,
 * job, printer, profile, settings and MMU APIs all share that connection. System info, power
 * devices and the current user are answered in this class. The version waits on the connection's
 * event flow until the printer has reported its modules. The init block gives the base URL rotator
 * three things: the connection's active flag, a probe that goes through BambuProbeApi, and a
 * reconnect to run once the active URL changes. destroy hands all teardown to the connection.
 */
package de.norlevo.octoapp.engine.bambu

import com.russhwolf.settings.Settings
import de.norlevo.octoapp.engine.EventSource
import de.norlevo.octoapp.engine.PrinterEngine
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
import de.norlevo.octoapp.engine.bambu.api.BambuFilesApi
import de.norlevo.octoapp.engine.bambu.api.BambuJobApi
import de.norlevo.octoapp.engine.bambu.api.BambuMaterialsApi
import de.norlevo.octoapp.engine.bambu.api.BambuMmuApi
import de.norlevo.octoapp.engine.bambu.api.BambuOctoAppCompanionApi
import de.norlevo.octoapp.engine.bambu.api.BambuOctoEverywhereApi
import de.norlevo.octoapp.engine.bambu.api.BambuPrinterApi
import de.norlevo.octoapp.engine.bambu.api.BambuPrinterProfileApi
import de.norlevo.octoapp.engine.bambu.api.BambuProbeApi
import de.norlevo.octoapp.engine.bambu.api.BambuSettingsApi
import de.norlevo.octoapp.engine.bambu.connection.BambuConnection
import de.norlevo.octoapp.engine.framework.BaseUrlRotator
import de.norlevo.octoapp.engine.models.login.User
import de.norlevo.octoapp.engine.models.power.PowerDevice
import de.norlevo.octoapp.engine.models.system.SystemCommand
import de.norlevo.octoapp.engine.models.system.SystemCommandList
import de.norlevo.octoapp.engine.models.system.SystemInfo
import de.norlevo.octoapp.engine.models.version.VersionInfo
import de.norlevo.octoapp.sharedcommon.http.framework.UrlWithHeaders
import de.norlevo.octoapp.sharedcommon.io.FileManager
import io.github.aakira.napier.Napier
import io.ktor.client.HttpClient
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeout
import de.norlevo.octoapp.engine.models.settings.Settings as PrinterSettings

/**
 * A Bambu Lab printer: MQTT over TLS for status and commands, implicit FTPS for files. The
 * printer has no users, power devices, timelapse API or Obico.
 */
class BambuEngine(
    private val settings: BambuEngineBuilder.HttpClientSettings,
    cache: Settings,
    private val httpClient: () -> HttpClient,
    private val baseUrlRotator: BaseUrlRotator,
    fileManager: FileManager,
) : PrinterEngine {

    /**
     * Log tag, also the name under which getVersion subscribes to the event flow.
     */
    private val tag = "BambuEngine"

    /**
     * The lambdas are read lazily, so they can point at properties declared further down.
     */
    private val connection = BambuConnection(
        settings = settings,
        cache = cache,
        httpClient = httpClient,
        companionApi = { bambuCompanionApi },
        filesApi = { bambuFilesApi },
    )
    /**
     * One instance serves filesApi, settingsApi, the companion API and the connection's filesApi
     * lambda.
     */
    private val bambuFilesApi: BambuFilesApi = BambuFilesApi(connection, fileManager)
    /**
     * Also exposed as octoAppCompanionApi; it takes the files API, so it has to be built after
     * bambuFilesApi.
     */
    private val bambuCompanionApi: BambuOctoAppCompanionApi = BambuOctoAppCompanionApi(connection, bambuFilesApi)

    /**
     * The same event handler that getVersion reads and whose active flag drives URL upgrades.
     */
    override val eventSource: EventSource = connection.eventHandler
    /**
     * Mirrors the rotator's active URL, so a switch there shows here at once.
     */
    override val baseUrl: StateFlow<UrlWithHeaders> = baseUrlRotator.activeUrl
    override val jobApi: JobApi = BambuJobApi(connection)
    override val printerApi: PrinterApi = BambuPrinterApi(connection)
    override val printerProfileApi: PrinterProfileApi = BambuPrinterProfileApi(connection)
    override val settingsApi: SettingsApi = BambuSettingsApi(connection, bambuFilesApi, cache)
    /**
     * The only API here built from the request handler instead of the whole connection.
     */
    override val materialsApi: MaterialsApi = BambuMaterialsApi(connection.requestHandler)
    override val octoEverywhereApi: OctoEverywhereApi = BambuOctoEverywhereApi()
    override val octoAppCompanionApi: OctoAppCompanionApi = bambuCompanionApi
    override val filesApi: FilesApi = bambuFilesApi
    override val mmuApi: MmuApi = BambuMmuApi(connection)

    /**
     * Answered without contacting the printer: fixed Bambu system info and an empty command list;
     * running a command always throws.
     */
    override val systemApi: SystemApi = object : SystemApi {
        override suspend fun getSystemInfo() = SystemInfo.BambuLab()
        override suspend fun getSystemCommands() = SystemCommandList()
        override suspend fun executeSystemCommand(command: SystemCommand) = throw UnsupportedOperationException("Not supported on Bambu")
    }

    /**
     * The firmware version of the "ota" module, as the printer reports it after connecting.
     */
    override val versionApi: VersionApi = object : VersionApi {
        // Bounded by the general request timeout; if the printer never reports its version,
        // withTimeout throws TimeoutCancellationException.
        override suspend fun getVersion(): VersionInfo = withTimeout(settings.general.timeouts.requestTimeout) {
            // Collecting the events keeps the connection open until the printer told its version
            connection.eventHandler.eventFlow(tag).first { connection.eventHandler.versionInfo.value != null }
            // Picks the module named "ota"; if there is no such module or no module list, the
            // version is the text "unknown".
            val ota = connection.eventHandler.versionInfo.value?.module?.find { it.name == "ota" }?.swVer ?: "unknown"
            // The same ota string fills both version fields, and the first field stays null.
            VersionInfo(null, ota, ota)
        }
    }

    /**
     * A printer that accepts the access code has the one user "bblp".
     */
    override val userApi: UserApi = object : UserApi {
        override suspend fun getCurrentUser(): User {
            // With throwException set, a probe failure is meant to surface as an exception; the
            // Boolean result is not checked before the user is returned.
            probe(throwException = true)
            return User(name = Constants.BambuUserName)
        }
    }

    override val powerDevicesApi: PowerDevicesApi = object : PowerDevicesApi {
        // This printer has no power devices, whatever the settings or plugins say.
        override suspend fun getDevices(settings: PrinterSettings, availablePlugins: Map<String, String>) = emptyList<PowerDevice>()
    }

    /**
     * These getters throw on every access, so callers must not read them for this engine.
     */
    override val obicoApi: ObicoApi
        get() = throw UnsupportedOperationException("Not supported on Bambu")
    override val timelapseApi: TimelapseApi
        get() = throw UnsupportedOperationException("Not supported on Bambu")

    init {
        Napier.i("New engine for ${baseUrl.value} (this=$this)", tag = tag)
        // Each time the connection turns active, the rotator may look for a better URL. It probes
        // each candidate without throwing, and after a switch it calls reconnect so the connection
        // picks up the new URL.
        baseUrlRotator.consumeActiveFlow(
            active = connection.eventHandler.active,
            update = { probe(baseUrlRotator = it, throwException = false) },
            flowScope = { connection.reconnect() },
        )
    }

    override suspend fun notifyConnectionChange() {
        // Forces an upgrade check now, ignoring the rotator's upgrade interval.
        baseUrlRotator.considerUpgradingConnection("notify-connection-change", true)
    }

    override suspend fun considerConnectionChange() {
        // The rotator skips this check if the last one ran within its upgrade interval.
        baseUrlRotator.considerUpgradingConnection("consider-connection-change", false)
    }

    /**
     * Builds a new BambuProbeApi on each call, with a fresh client from the httpClient factory and
     * the given rotator; during upgrades the rotator hands in candidate rotators here.
     */
    private suspend fun probe(baseUrlRotator: BaseUrlRotator, throwException: Boolean): Boolean =
        BambuProbeApi(settings, httpClient(), baseUrlRotator).probe(throwException)

    /**
     * Probes through the engine's own rotator and its active URL.
     */
    override suspend fun probe(throwException: Boolean): Boolean = probe(baseUrlRotator, throwException)

    /**
     * All teardown is left to the connection.
     */
    override fun destroy() = connection.destroy()
}
