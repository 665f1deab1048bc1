package de.norlevo.octoapp.base.network

import de.norlevo.octoapp.base.OctoPreferences
import de.norlevo.octoapp.base.data.models.BackendType
import de.norlevo.octoapp.base.data.models.PrinterConfigurationV3
import de.norlevo.octoapp.base.data.repository.PrinterConfigurationRepository
import de.norlevo.octoapp.base.ext.collectSaveWithRetry
import de.norlevo.octoapp.base.utils.appScope
import de.norlevo.octoapp.engine.EventSource
import de.norlevo.octoapp.engine.PrinterEngine
import de.norlevo.octoapp.engine.PrinterEngineBuilder
import de.norlevo.octoapp.engine.bambu.BambuEngineBuilder
import de.norlevo.octoapp.engine.centauri.CentauriEngineBuilder
import de.norlevo.octoapp.engine.centauri2.Centauri2EngineBuilder
import de.norlevo.octoapp.engine.framework.ExceptionInspector
import de.norlevo.octoapp.engine.models.event.Event
import de.norlevo.octoapp.engine.models.event.Message
import de.norlevo.octoapp.engine.moonraker.MoonrakerEngineBuilder
import de.norlevo.octoapp.engine.octoprint.OctoPrintEngineBuilder
import de.norlevo.octoapp.sharedcommon.di.SharedCommonInjector
import de.norlevo.octoapp.sharedcommon.exceptions.RemoteServiceConnectionBrokenException
import de.norlevo.octoapp.sharedcommon.http.cache.OkioCacheStorage
import de.norlevo.octoapp.sharedcommon.http.config.HttpClientSettings
import de.norlevo.octoapp.sharedcommon.http.config.LogLevel
import de.norlevo.octoapp.sharedcommon.http.framework.UrlWithHeaders
import io.github.aakira.napier.Napier
import io.ktor.http.Url
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.distinctUntilChangedBy
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.launch
import kotlin.reflect.KClass
import kotlin.reflect.cast
import kotlin.time.Clock
import kotlin.time.Duration.Companion.seconds

/**
 * Creates the engine of each saved printer by its type, keeps one per printer (a new one once
 * its address or credentials change) and offers its events. The passive flows only listen: they
 * carry what arrives while some caller of [eventFlow] holds the connection, and keep the last
 * message of each kind (with the parts a partial status message lacks filled in from the one
 * before) and the last connection event of every saved printer.
 */
@OptIn(ExperimentalCoroutinesApi::class)
class PrinterEngineProvider(
    val printerConfigurationRepository: PrinterConfigurationRepository,
    private val preferences: OctoPreferences,
    private val dns: CachedDns,
) {

    val tag = "PrinterEngineProvider"
    val detectBrokenSetupInterceptorFactory = DetectBrokenSetupInterceptorFactory()
    private val engines = mutableMapOf<String, Pair<ConnectionKey, PrinterEngine>>()
    private val cacheMessageFlows = mutableMapOf<String, MutableStateFlow<Map<KClass<*>, MessageWrapper>>>()
    private val connectEventFlows = mutableMapOf<String, MutableStateFlow<Event.Connected?>>()

    // The images the engines load (thumbnails) are kept on disk, sized by the preference
    private val httpCache = OkioCacheStorage(
        maxSize = { preferences.httpCacheSize },
        allowedContentTypes = OkioCacheStorage.MediaTypes,
        ignoreCacheHeadersAndStoreForEternity = true,
        settingsStore = SharedCommonInjector.get().settings,
        fileManager = SharedCommonInjector.get().fileManager,
    )

    val activeInstanceId: String?
        get() = printerConfigurationRepository.getActiveInstanceSnapshot()?.id

    init {
        appScope.launch {
            FillPassiveFlowsMap(printerConfigurationRepository.instanceInformationFlow(), this@PrinterEngineProvider)
                .distinctUntilChanged()
                .transformLatest(FillPassiveFlowsFlatMapLatest(this@PrinterEngineProvider))
                .collectSaveWithRetry { }
        }
    }

    /**
     * The engine of the saved printer [instanceId]; throws when there is no such printer.
     */
    suspend fun printer(instanceId: String): PrinterEngine {
        val config = requireNotNull(printerConfigurationRepository[instanceId]) { "No printer with id $instanceId" }
        val key = ConnectionKey(config)
        return synchronized(engines) {
            engines[instanceId]?.takeIf { it.first == key }?.second ?: run {
                engines.remove(instanceId)?.second?.destroy()
                Napier.i(tag = tag, message = "Creating ${config.type.label} engine for $instanceId")
                createEngine(config, tag, interpolateEvents = true).also { engines[instanceId] = key to it }
            }
        }
    }

    /**
     * The engine of [instanceId] (the active printer for null) and a new one whenever it changes;
     * null while there is no such printer.
     */
    fun printerFlow(instanceId: String?): Flow<PrinterEngine?> = InstanceIdFlow(
        printerConfigurationRepository.instanceInformationFlow(instanceId).distinctUntilChangedBy { it?.let(::ConnectionKey) }
    ).map { id -> id?.let { printer(it) } }

    /**
     * An engine for [config] that is not kept: the caller destroys it.
     */
    fun createAdHocPrinter(config: PrinterConfigurationV3, loggingTag: String): PrinterEngine =
        createEngine(config, loggingTag, interpolateEvents = false)

    /**
     * The events of [instanceId]; collecting it keeps the connection to the printer open.
     */
    fun eventFlow(tag: String, instanceId: String?, config: EventSource.Config = EventSource.Config()): Flow<Event> =
        printerFlow(instanceId).transformLatest(EventFlowFlatMapLatest(tag, config))

    fun passiveEventFlow(instanceId: String?): Flow<Event> = printerFlow(instanceId).transformLatest { emitPassiveEvents(it) }

    /**
     * The last message of type [clazz] of [instanceId], null until there is one.
     */
    fun <T : Message> passiveCachedMessageFlow(tag: String, clazz: KClass<T>, instanceId: String?): Flow<T?> = PassiveCachedMessageFlow(
        source = instanceIdFlow(instanceId).transformLatest { emitCachedMessages(this@PrinterEngineProvider, it) },
        clazz = clazz,
    ).distinctUntilChanged { old, new -> old === new }.map { it?.let(clazz::cast) }.onEach {
        Napier.v(tag = this.tag, message = "[$tag] ${clazz.simpleName} of $instanceId")
    }

    /**
     * The status of [instanceId] as it arrives, each one complete.
     */
    fun passiveCurrentMessageFlow(tag: String, instanceId: String?): Flow<Message.Current> =
        passiveCachedMessageFlow(tag, Message.Current::class, instanceId).filterNotNull()

    /**
     * The connection of [instanceId]: the last connect event, null while disconnected.
     */
    fun passiveConnectionEventFlow(tag: String, instanceId: String?): Flow<Event.Connected?> =
        instanceIdFlow(instanceId).transformLatest { emitConnectEvents(this@PrinterEngineProvider, it) }.onEach {
            Napier.v(tag = this.tag, message = "[$tag] Connection of $instanceId: ${it?.connectionType}")
        }

    fun createCacheMessageFlow(instanceId: String) = synchronized(cacheMessageFlows) {
        cacheMessageFlows.getOrPut(instanceId) { MutableStateFlow(emptyMap()) }
    }

    fun createConnectEventFlow(instanceId: String) = synchronized(connectEventFlows) {
        connectEventFlows.getOrPut(instanceId) { MutableStateFlow(null) }
    }

    /**
     * The passive events of [instanceId], filling its caches as they pass. A printer whose engine
     * fails ends its own flow only.
     */
    fun createFillPassiveFlows(instanceId: String): Flow<Event> =
        passiveEventFlow(instanceId).onEach(CreateFillPassiveFlowsHandler(instanceId, this)).catch {
            Napier.e(tag = tag, message = "Passive events of $instanceId failed", throwable = it)
        }

    /**
     * Logs what the printer tells about itself.
     */
    fun updateAnalyticsProfileWithEvents(event: Event, instanceId: String) {
        val firmware = (event as? Event.MessageReceived)?.message as? Message.Event.FirmwareData ?: return
        Napier.i(tag = tag, message = "Printer $instanceId: firmware=${firmware.firmwareName} extruders=${firmware.extruderCount}")
    }

    fun httpClientSettings(logTag: String = "HTTP") = HttpClientSettings(
        logTag = logTag,
        logLevel = if (preferences.debugNetworkLogging) LogLevel.Debug else LogLevel.Production,
        timeouts = if (preferences.longTimeouts) {
            HttpClientSettings.Timeouts(connectionTimeout = 30.seconds, requestTimeout = 90.seconds, webSocketPingPongTimeout = 15.seconds)
        } else {
            HttpClientSettings.Timeouts()
        },
        dns = dns,
    )

    private fun instanceIdFlow(instanceId: String?) =
        InstanceIdFlow(printerConfigurationRepository.instanceInformationFlow(instanceId)).distinctUntilChanged()

    /**
     * Builds the engine of [config] through the builder of its type.
     */
    private fun createEngine(config: PrinterConfigurationV3, loggingTag: String, interpolateEvents: Boolean): PrinterEngine {
        val setup: PrinterEngineBuilder.Scope.() -> Unit = {
            baseUrls = listOfNotNull(config.webUrl, config.alternativeWebUrl).map { UrlWithHeaders(it, config.extraHeaders) }
            apiKey = config.apiKey
            httpClientSettings = httpClientSettings(loggingTag).copy(cache = httpCache)
            this.interpolateEvents = interpolateEvents
            exceptionInspector = detectBrokenSetupInterceptorFactory.buildFor(config.id)
            websocketWatchdogEnabled = preferences.websocketWatchdogEnabled
            allowWebSocketTransport = preferences.websocketTransportAllowed
        }
        return when (config.type) {
            BackendType.Moonraker -> MoonrakerEngineBuilder(setup)
            BackendType.Centauri -> CentauriEngineBuilder(setup)
            BackendType.Centauri2 -> Centauri2EngineBuilder(setup)
            BackendType.OctoPrint -> OctoPrintEngineBuilder(setup)
            BackendType.Bambu -> BambuEngineBuilder(setup)
        }
    }

    /**
     * A message of the cache; [counter] counts the messages of its type received before it.
     */
    data class MessageWrapper(
        val message: Message,
        val counter: Int,
    )

    /**
     * What a printer's engine is built from; a change to any of it needs a new engine.
     */
    private data class ConnectionKey(
        val type: BackendType,
        val urls: List<Url?>,
        val apiKey: String,
        val headers: Map<String, String>,
    ) {
        constructor(config: PrinterConfigurationV3) : this(config.type, listOf(config.webUrl, config.alternativeWebUrl), config.apiKey, config.extraHeaders)
    }

    /**
     * Notes on the printer when its remote access broke, so the user can be told to set it up
     * again.
     */
    inner class DetectBrokenSetupInterceptorFactory {
        fun buildFor(instanceId: String) = ExceptionInspector { e ->
            val broken = generateSequence(e) { it.cause }.firstOrNull { it is RemoteServiceConnectionBrokenException } ?: return@ExceptionInspector
            Napier.w(tag = tag, message = "Remote access of $instanceId broke: ${broken.message}")
            printerConfigurationRepository.update(instanceId) {
                it.copy(
                    remoteConnectionFailure = PrinterConfigurationV3.RemoteConnectionFailure(
                        remoteServiceName = it.alternativeWebUrlPlugin ?: it.alternativeWebUrl?.host ?: "",
                        message = broken.message,
                        dateMillis = Clock.System.now().toEpochMilliseconds(),
                    )
                )
            }
        }
    }
}
