/*
 * Bridges one Moonraker connection to the app's event streams: every collector of eventFlow adds a
 * (config, tag) entry to mutableSubscriptions, and observeSubscriptionCount turns changes of that
 * list into connect and disconnect calls and recomputes the shortest requested update interval.
 * Once connected, initializeConnection fetches server, system, temperature and gcode data, then
 * either subscribes to the supported printer objects (full mode) or queries them again after each
 * interval (lightweight mode), and emits the first status. Later partial status pushes go through
 * handleStatusUpdate, which backfills them onto the last stored status, maps them through emitNow
 * with any registered alterations, and loads the active file's metadata in a background job.
 * resetConnection seeds an empty status, because handleStatusUpdate drops updates while no
 * previous status exists.
 */
package de.norlevo.octoapp.engine.moonraker.connection

import de.norlevo.octoapp.engine.EventSink
import de.norlevo.octoapp.engine.EventSource
import de.norlevo.octoapp.engine.models.event.Event
import de.norlevo.octoapp.engine.models.event.Message
import de.norlevo.octoapp.engine.models.files.FileReference
import de.norlevo.octoapp.engine.moonraker.MoonrakerEngineBuilder
import de.norlevo.octoapp.engine.moonraker.dto.MoonrakerFileMetadata
import de.norlevo.octoapp.engine.moonraker.dto.MoonrakerPrintStats
import de.norlevo.octoapp.engine.moonraker.dto.MoonrakerPrinterObjectList
import de.norlevo.octoapp.engine.moonraker.dto.MoonrakerServerInfo
import de.norlevo.octoapp.engine.moonraker.dto.MoonrakerSubscriptionResult
import de.norlevo.octoapp.engine.moonraker.dto.MoonrakerSystemInfo
import de.norlevo.octoapp.engine.moonraker.dto.MoonrakerSystemInfo.SystemInfo.ServiceState
import de.norlevo.octoapp.engine.moonraker.dto.MoonrakerSystemInfo.SystemInfo.ServiceState.ActiveState
import de.norlevo.octoapp.engine.moonraker.dto.backFillWith
import de.norlevo.octoapp.engine.moonraker.dto.framework.MoonrakerRpcRequest
import de.norlevo.octoapp.engine.moonraker.dto.incoming.MoonrakerNotifyStatus
import de.norlevo.octoapp.engine.moonraker.dto.params.MoonrakerPrinterObjectSubscribeParams
import de.norlevo.octoapp.engine.moonraker.dto.params.MoonrakerServerFilesMetadataParams
import de.norlevo.octoapp.engine.moonraker.ext.description
import de.norlevo.octoapp.engine.moonraker.ext.octoapp
import de.norlevo.octoapp.engine.moonraker.ext.plus
import de.norlevo.octoapp.engine.moonraker.mappers.MoonrakerNotifyStatusMapperContext
import de.norlevo.octoapp.engine.moonraker.mappers.MoonrakerProgressCalculationSettings
import de.norlevo.octoapp.engine.moonraker.mappers.map
import de.norlevo.octoapp.engine.moonraker.serializer.MoonrakerRpcResponseResultSerializer

import io.github.aakira.napier.Napier

import kotlin.time.Clock
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.flow.updateAndGet
import kotlinx.serialization.SerializationException

/**
 * The connect lambda receives true whenever the mode recorded by the last initialization differs
 * from the current mode or is still unknown, and also after Klippy reconnects; connectionScope is
 * evaluated anew for each file-metadata job.
 */
class MoonrakerEventHandler(
    private val connect: (lightweight: Boolean) -> Unit,
    private val disconnect: () -> Unit,
    private val logTag: String,
    private val connectionScope: () -> CoroutineScope,
    internal val requestHandler: () -> MoonrakerRequestHandler,
) : EventSource, EventSink {

    /**
     * New collectors receive up to the last 16 events on start. Together with the extra capacity,
     * 32 events can be buffered before emit suspends waiting for slow collectors.
     */
    private val mutableEventSource = MutableSharedFlow<Event>(
        replay = 16,
        extraBufferCapacity = 16,
    )

    /**
     * Carries the filtered printer objects and the server and system info from one lightweight
     * polling round into the next. A null sub-property list means the whole object is requested.
     */
    data class ConnectionCache(
        val printerObjects: Map<String, List<String>?>? = null,
        val serverInfo: MoonrakerServerInfo,
        val systemInfo: MoonrakerSystemInfo,
    )

    /**
     * This is a list, not a set, so two collectors with equal config and tag each add an entry.
     * List minus removes only the first match, so each completion drops exactly one entry.
     */
    private val mutableSubscriptions = MutableStateFlow(emptyList<Pair<EventSource.Config, String>>())
    val connectionNeeded: Boolean get() = mutableSubscriptions.value.isNotEmpty()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val mutableStatus = MutableStateFlow<MoonrakerNotifyStatus?>(null)
    private val mutableCompanionServiceState = MutableStateFlow<Map<String, ServiceState>?>(null)
    private var notifyStatusMapperContext = MoonrakerNotifyStatusMapperContext()
    private val statusAlterations = MutableStateFlow<List<(Message.Current) -> Message.Current>>(emptyList())
    /**
     * Metadata of the file named in print_stats, attached to every mapped status by emitNow.
     */
    private var activeFile: MoonrakerFileMetadata? = null
    /**
     * Mode used by the last initializeConnection. Null after resetConnection, which makes the next
     * connect call receive true.
     */
    private var lastActiveIsLightweight: Boolean? = null
    /**
     * The running metadata job and the filename it loads, used to avoid starting a second job for
     * the same file.
     */
    private var activeFileJob: Pair<Job, String>? = null
    /**
     * Number of status updates handled since the last reset. It gates the bed_mesh check and the
     * periodic log.
     */
    private var statusCounter = 0
    private val mutableActive = MutableStateFlow(false)
    /**
     * all() on an empty list is true, so with no subscribers the handler counts as lightweight.
     */
    internal val isLightweight: Boolean get() = isLightweight(mutableSubscriptions.value)
    /**
     * Smallest updateInterval among the subscribers, or null when none set one.
     */
    private val updateInterval = MutableStateFlow<Duration?>(null)
    private val mutablePrinterObjects = MutableStateFlow<List<String>>(emptyList())
    val active = mutableActive.asStateFlow()
    val status = mutableStatus.asStateFlow()
    val companionServiceState = mutableCompanionServiceState.asStateFlow()
    val printerObjects = mutablePrinterObjects.asStateFlow()
    private fun isLightweight(list: List<Pair<EventSource.Config, String>>) = list.all { it.first.updateInterval != null }

    init {
        observeSubscriptionCount()
    }

    /**
     * distinctUntilChanged is used only for its comparator, which receives the previous and the
     * new list and so sees every transition. The comparator is not called for the first value,
     * which is the empty initial list. StateFlow conflates, so rapid changes may be seen only as
     * their latest state.
     */
    private fun observeSubscriptionCount() {
        scope.launch {
            mutableSubscriptions
                // Active while at least one flow is subscribed
                .onEach { mutableActive.value = it.isNotEmpty() }
                .distinctUntilChanged { s1, s2 ->
                    val wasLightweight = isLightweight(s1)
                    val nowLightweight = isLightweight(s2)
                    // Example: subscribers with 5s, 2s and none give 2s. The handler then counts
                    // as not lightweight, because one subscriber has no interval, but the 2s is
                    // still kept.
                    updateInterval.update { s2.mapNotNull { it.first.updateInterval }.minOrNull() }
                    Napier.d("Flow count changed: ${s1.map { it.second }} (lightweight=$wasLightweight)-> ${s2.map { it.second }} (lightweight=$nowLightweight) active flows", tag = logTag)
                    // Example: going from [A with 2s] to [A, B without interval] turns lightweight
                    // from true to false, so connect is called even though the list was not empty
                    // before.
                    when {
                        // Disconnect if needed (no active connections)
                        s1.isNotEmpty() && s2.isEmpty() -> {
                            Napier.v("No flow active, disconnecting", tag = logTag)
                            disconnect()
                        }
                        // Ensure connected (new flows activated or type changed)
                        (s1.isEmpty() && s2.isNotEmpty()) || wasLightweight != nowLightweight -> connect(lastActiveIsLightweight != nowLightweight)
                    }

                    // Returning false means no value is ever treated as a duplicate, so every
                    // change keeps flowing to collect.
                    false
                }.collect()
        }
    }

    fun destroy() {
        // Cancels the subscription observer and any pending fetches. It also ends the join that
        // keeps a full-mode initializeConnection suspended.
        scope.cancel("MoonrakerEventHandler destroyed")
    }

    fun updateProgressSettings(settings: MoonrakerProgressCalculationSettings) {
        // The same context object is passed to every map call, so these changes apply to all later
        // mappings without re-creating it.
        notifyStatusMapperContext.progressMethods = settings.progressMethods
        notifyStatusMapperContext.averageProgressMethods = settings.averageProgressMethods
        notifyStatusMapperContext.etaTimeMethods = settings.etaTimeMethods
        Napier.d("Progress settings updated: $settings", tag = logTag)
    }

    suspend fun handleSettingsChanged() {
        Napier.d("Settings have changed", tag = logTag)
        mutableEventSource.emit(Event.MessageReceived(Message.Event.SettingsUpdated(null)))
    }

    suspend fun handleStatusUpdate(status: MoonrakerNotifyStatus) {
        // A bed_mesh entry in any update after the first counts as a config change. The first
        // update (counter 0) is skipped.
        val receivedConfigChange = statusCounter > 0 && listOf("bed_mesh").any { status.items.containsKey(it) }
        // We do not always get populated responses, fill them up!
        val backFilledStatus = mutableStatus.updateAndGet {
            // Without a previous status the state stays null and the update is skipped. Otherwise
            // the previous items are handed to backFillWith so that fields missing from this
            // partial push can be taken from them, and the event time becomes the receive time.
            it ?: return@updateAndGet null
            status.copy(
                items = status.items.backFillWith(it.items),
                eventTime = Clock.System.now(),
            )
        }

        if (backFilledStatus == null) {
            Napier.d("Skipping received status update, no previous to backfill", tag = logTag)
        } else {
            emitNow(backFilledStatus)
            // Runs after the emit, so a newly named file is first shown without metadata and then
            // re-emitted by the metadata job.
            ensureFileAvailable(backFilledStatus)
        }

        if (receivedConfigChange) {
            Napier.d("Status update indicates settings changed", tag = logTag)
            emitEvent(Event.MessageReceived(Message.Event.SettingsUpdated(null)))
        }
        // Post-increment: the check uses the old value, so updates 0, 100, 200 and so on are
        // logged, and statusCounter - 1 is that old value.
        if (statusCounter++ % 100 == 0) Napier.d("Status ${statusCounter - 1}: ${mutableStatus.value}", tag = logTag)
    }

    /**
     * Maps the raw printer objects into Message.Current. It then applies each registered
     * alteration in order of registration, each one receiving the previous result.
     */
    private suspend fun emitNow(status: MoonrakerNotifyStatus, gcodeStore: List<String> = emptyList(), file: MoonrakerFileMetadata? = activeFile) {
        emitEvent(
            Event.MessageReceived(
                message = status.items.map(
                    currentEventTime = status.eventTime,
                    gcode = gcodeStore,
                    activeFile = file,
                    context = notifyStatusMapperContext
                ).let { s ->
                    var r = s
                    // The list is read once per emit, so alterations added during mapping take
                    // effect from the next emit on.
                    statusAlterations.value.forEach { alter ->
                        r = alter(r)
                    }
                    r
                }
            )
        )

    }

    /**
     * Registers alter for the duration of action and re-emits the last status right away, so
     * collectors see the altered state before action runs. The finally block removes it and
     * re-emits even if action throws. Lambdas compare by identity, so the same instance must be
     * removed.
     */
    suspend fun alterStatusWhile(
        alter: (Message.Current) -> Message.Current,
        action: suspend () -> Unit,
    ) = try {
        statusAlterations.update { it + alter }
        mutableStatus.value?.let { emitNow(status = it) }
        action()
    } finally {
        statusAlterations.update { it - alter }
        mutableStatus.value?.let { emitNow(status = it) }
    }

    suspend fun handleGcodeResponses(responses: List<String>) {
        // Ignored until a status exists. The responses are only attached to this one emit, because
        // later emits use the default empty gcode list.
        val status = status.value ?: return
        emitNow(status = status, gcodeStore = responses)
    }

    /**
     * Clears all per-connection state. The empty status is non-null, so the next
     * handleStatusUpdate backfills onto it instead of skipping it.
     */
    fun resetConnection() {
        lastActiveIsLightweight = null
        mutableStatus.value = MoonrakerNotifyStatus()
        mutableCompanionServiceState.value = null
        activeFile = null
        statusCounter = 0
        // Cancels a pending metadata load so it cannot emit a file from the old connection.
        activeFileJob?.first?.cancel()
        activeFileJob = null
    }

    /**
     * In full mode this suspends for the lifetime of the handler's scope. In lightweight mode it
     * repeats after each interval by calling itself with a cache. Any request or decode failure
     * propagates to the caller.
     */
    suspend fun initializeConnection(
        lightweight: Boolean,
        cache: ConnectionCache? = null,
        fetchSuccessCallback: () -> Unit = {},
    ) {
        // Skip if we lost the subscription in the meantime
        if (mutableSubscriptions.value.isEmpty()) {
            Napier.i("Skipping event initialization, no active flows", tag = logTag)
            return
        }

        // Recorded before any awaits so that observeSubscriptionCount compares against the mode of
        // this run.
        lastActiveIsLightweight = lightweight

        // Set up the data fetches
        val storeTemperatures = scope.async { fetchTemperatureStore(lightweight = lightweight, eventHandler = this@MoonrakerEventHandler) }
        val gcodeResponses = scope.async { fetchGcodeStore(lightweight = lightweight, eventHandler = this@MoonrakerEventHandler) }
        val serverInfo = scope.async { fetchServerInfo(cache = cache, eventHandler = this@MoonrakerEventHandler) }
        val systemInfo = scope.async { fetchSystemInfo(cache = cache, eventHandler = this@MoonrakerEventHandler) }

        // Fetch data used for subscription to objects
        val serverInfoData = serverInfo.await()

        // Only an explicit false counts as disconnected, so a missing value continues with normal
        // initialization.
        if (serverInfoData.klippyConnected == false) {
            Napier.i("Klippy not connected (state=${serverInfoData.klippyState}), keeping websocket alive and waiting for Klippy to reconnect", tag = logTag)
            mutableCompanionServiceState.value = systemInfo.await().systemInfo?.serviceState
            fetchSuccessCallback()

            // Poll the server info until Klippy is connected again
            while (true) {
                // Uses the shortest subscriber interval, or 3 seconds when none was set.
                delay(calculateInterval())
                val serverInfoRequest = MoonrakerRpcRequest(
                    params = null,
                    method = "server.info",
                )
                val currentServerInfo = requestHandler().let { h ->
                    val response = h.sendRequest(serverInfoRequest, false)
                    try {
                        h.json.decodeFromString(MoonrakerRpcResponseResultSerializer(MoonrakerServerInfo::class), response)
                    } catch (e: SerializationException) {
                        Napier.e("Failed to decode response: $response", e, "MoonrakerRequestHandler")
                        throw e
                    }
                }
                if (currentServerInfo.klippyConnected != false) {
                    Napier.i("Klippy reconnected, resetting connection to initialize", tag = logTag)
                    // Returns without subscribing and leaves setting up the objects to the
                    // connection started by connect.
                    connect(true)
                    return
                }
            }
        }

        if (cache == null) {
            Napier.i("Performing event initialization", tag = logTag)
        }

        // We could get cached printer objects
        val printerObjects = cache?.printerObjects
            ?: run {
                // Fetch the list of printer objects and filter out objects that are not supported by OctoApp yet
                val listPrinterObjectsRequest = MoonrakerRpcRequest(
                    params = null,
                    method = "printer.objects.list"
                )
                val printerObjectList = requestHandler().let { h ->
                    val response = h.sendRequest(listPrinterObjectsRequest, false)
                    try {
                        h.json.decodeFromString(MoonrakerRpcResponseResultSerializer(MoonrakerPrinterObjectList::class), response)
                    } catch (e: SerializationException) {
                        Napier.e("Failed to decode response: $response", e, "MoonrakerRequestHandler")
                        throw e
                    }
                }
                // Publishes the full, unfiltered list, while only the filtered map is queried or
                // subscribed.
                mutablePrinterObjects.value = printerObjectList.objects ?: emptyList()
                filterSupportedObjects(lightWeight = lightweight, printerObjects = printerObjectList)
            }
        val printerObjectsAndSubProperties = printerObjects

        Napier.d(
            printerObjectsAndSubProperties.let { if (lightweight) "Querying objects: $it" else "Subscribing to: $it" },
            tag = logTag
        )

        // A query returns the current values once, while a subscription also returns them and
        // makes the server push later changes, which arrive through handleStatusUpdate. Both
        // decode to the same result type.
        val local: MoonrakerSubscriptionResult
        if (lightweight) {
            // LIGHTWEIGHT - Query the objects once
            val queryPrinterObjectRequest = MoonrakerRpcRequest(
                params = MoonrakerPrinterObjectSubscribeParams(objects = printerObjectsAndSubProperties),
                method = "printer.objects.query",
            )
            local = requestHandler().let { h ->
                val response = h.sendRequest(queryPrinterObjectRequest, false)
                try {
                    h.json.decodeFromString(MoonrakerRpcResponseResultSerializer(MoonrakerSubscriptionResult::class), response)
                } catch (e: SerializationException) {
                    Napier.e("Failed to decode response: $response", e, "MoonrakerRequestHandler")
                    throw e
                }
            }
        } else {
            // FULL - Subscribe
            val createSubscriptionRequest = MoonrakerRpcRequest(
                params = MoonrakerPrinterObjectSubscribeParams(objects = printerObjectsAndSubProperties),
                method = "printer.objects.subscribe",
            )
            local = requestHandler().let { h ->
                val response = h.sendRequest(createSubscriptionRequest, false)
                try {
                    h.json.decodeFromString(MoonrakerRpcResponseResultSerializer(MoonrakerSubscriptionResult::class), response)
                } catch (e: SerializationException) {
                    Napier.e("Failed to decode response: $response", e, "MoonrakerRequestHandler")
                    throw e
                }
            }
        }

        // Emit some event to initialize the app (only when not initialized from cache)
        if (cache == null) {
            emitEvent(
                Event.MessageReceived(
                    Message.Connected(
                        apiVersion = serverInfoData.moonrakerVersion,
                        firmwareVersion = serverInfoData.moonrakerVersion,
                        settingsHash = local.items["configfile"].hashCode().toString(),
                    )
                )
            )
            emitEvent(
                Event.MessageReceived(
                    Message.Event.FirmwareData(
                        firmwareName = "klipper",
                        hostName = "klipper",
                        extruderCount = printerObjectsAndSubProperties.keys.count { it.startsWith("extruder") },
                    )
                )
            )
        }

        // Load temperature store and gcode store
        val storeTemperaturesData = storeTemperatures.await()
        val gcodeResponsesData = gcodeResponses.await()

        // Emit the current data
        emitEvent(
            Event.MessageReceived(
                message = local.items.map(
                    currentEventTime = local.eventTime,
                    includeFiles = cache == null,
                    gcode = gcodeResponsesData?.messages?.mapNotNull { it.message } ?: emptyList(),
                    temperatureStore = storeTemperaturesData,
                    context = notifyStatusMapperContext
                )
            )
        )

        // Store this as current status for next subscription update blending
        val currentStatus = MoonrakerNotifyStatus(null, null, local.items, local.eventTime)
        mutableStatus.value = currentStatus
        // Awaited here a second time, and returns the value that was already fetched.
        mutableCompanionServiceState.value = systemInfo.await().systemInfo?.serviceState
        Napier.d("Subscribing info received, items initialized, making sure file is available", tag = logTag)
        Napier.d("Companion service state: ${mutableCompanionServiceState.value.description}", tag = logTag)
        fetchSuccessCallback()

        // If we are in full mode, this method only terminates once the connection drops
        if (!lightweight) {
            // Emit active file (if available) from now on it should be up to date
            ensureFileAvailable(status = currentStatus)
            // The SupervisorJob is never completed on its own, so this suspends until destroy
            // cancels the scope or the caller is cancelled.
            scope.coroutineContext.job.join()
            return
        }

        // If we are in lightweight mode, wait and call ourself again
        val interval = calculateInterval()
        Napier.d("Waiting $interval before updating information (lightweight connection)", tag = logTag)
        delay(interval)
        Napier.d("Updating information", tag = logTag)
        // Shadows the parameter. The awaited infos are already complete, so awaiting them again
        // returns the same values.
        val cache = ConnectionCache(
            printerObjects = printerObjects,
            serverInfo = serverInfo.await(),
            systemInfo = systemInfo.await()
        )
        // Each round starts with the empty-subscription check, so polling stops one interval after
        // the last subscriber leaves.
        initializeConnection(
            lightweight = true,
            cache = cache,
            fetchSuccessCallback = fetchSuccessCallback,
        )
    }

    private fun calculateInterval(): Duration = updateInterval.value ?: 3.seconds

    /**
     * Example: lightweight with the 3s default and a 10s ping-pong timeout gives 13s. Full mode
     * gives just the timeout.
     */
    fun calculateExpectedMessageInterval(
        lightweight: Boolean,
        settings: MoonrakerEngineBuilder.HttpClientSettings,
    ) = (if (lightweight) calculateInterval() else 0.seconds) + settings.general.timeouts.webSocketPingPongTimeout

    /**
     * Objects match by prefix, so "heater_fan hotend" is kept through "heater_fan". Every value in
     * the table is null, so each kept object is requested in full. A null object list yields an
     * empty map.
     */
    private fun filterSupportedObjects(printerObjects: MoonrakerPrinterObjectList, lightWeight: Boolean): Map<String, List<String>?> = buildMap {
        // Supported objects with their optional sub-property filters
        val supportedObjectNames = mutableMapOf<String, List<String>?>(
            "print_stats" to null,
            "virtual_sdcard" to null,
            "heater_bed" to null,
            "bed_mesh" to null,
            "fan" to null,
            "heater_fan" to null,
            "controller_fan" to null,
            "heater_generic" to null,
            "fan_generic" to null,
            "temperature_sensor" to null,
            "temperature_host" to null,
            "webhooks" to null,
            "motion_report" to null,
            "display_status" to null,
            "toolhead" to null,
            "extruder" to null,
            "gcode_move" to null,
            "led" to null,
            "neopixel" to null,
            "dotstar" to null,
            "pca9533" to null,
            "pca9632" to null,
            "output_pin" to null,
            "configfile" to null,
            "screws_tilt_adjust" to null,
            "bed_screws" to null,
            "manual_probe" to null,
            "stepper_enable" to null,
            "exclude_object" to null,
            "tmc2240" to null,
        )

        // Lightweight connections skip these objects
        if (lightWeight) {
            // Removed before filtering, so objects matching only these prefixes are not requested
            // in lightweight rounds.
            supportedObjectNames.remove("motion_report")
            supportedObjectNames.remove("configfile")
            supportedObjectNames.remove("exclude_object")
        }

        // Filter items
        printerObjects.objects?.filter { o -> supportedObjectNames.any { o.startsWith(it.key) } }?.filter { it != "extruder_offset_calibration" }?.forEach { objectName ->
            put(objectName, supportedObjectNames[objectName])
        }
    }

    private fun ensureFileAvailable(status: MoonrakerNotifyStatus?) {
        // Example: "benchy.gcode#1" becomes "benchy.gcode". A missing or blank name clears the
        // active file.
        val printStats = status?.items?.values?.filterIsInstance<MoonrakerPrintStats>()?.firstOrNull()
        val filename = printStats?.filename?.substringBefore("#")
        if (filename.isNullOrBlank()) {
            activeFile = null
            return
        }

        // Nothing to do when the metadata for this filename is already loaded.
        val activeFileNotAvailableYet = activeFile?.filename != filename
        if (!activeFileNotAvailableYet) return

        // This file is already queried and still active
        val (currentJob, currentJobFilename) = activeFileJob ?: null to null
        // A job that is still running, including its 5 second failure delay, blocks restarts for
        // the same file.
        if (currentJob != null && currentJobFilename == filename && currentJob.isActive) return

        // This is a new active file, cancel the last job
        activeFileJob?.first?.cancel()

        // Load the file metadata and emit the last status with it
        activeFileJob = connectionScope().launch {
            activeFile = try {
                Napier.d("Active file not available, loading='$filename' available='${activeFile?.filename}'", tag = logTag)
                val getMetadataRequest = MoonrakerRpcRequest(
                    params = MoonrakerServerFilesMetadataParams(filename),
                    method = "server.files.metadata",
                )
                requestHandler().let { h ->
                    val response = h.sendRequest(getMetadataRequest, false)
                    try {
                        h.json.decodeFromString(MoonrakerRpcResponseResultSerializer(MoonrakerFileMetadata::class), response)
                    } catch (e: SerializationException) {
                        Napier.e("Failed to decode response: $response", e, "MoonrakerRequestHandler")
                        throw e
                    }
                }
            } catch (e: Exception) {
                Napier.e("Unable to load active file, retrying after delay (filename=$filename)", e, logTag)
                // After the delay activeFile is null and the job ends, so the next status update
                // that names this file starts a new load.
                delay(5.seconds)
                // Trigger new job
                null
            }

            // Re-emit the last status with the loaded file
            val lastStatus = mutableStatus.value
            if (lastStatus != null) {
                emitNow(status = lastStatus, file = activeFile)
            }
            Napier.d("Active file loaded, updated last state", tag = logTag)
        } to filename
    }

    /**
     * Interpolated events are ignored for this engine; the three inject methods do nothing.
     */
    override suspend fun injectInterpolatedEvent(event: (Message.Current) -> Message.Event) = Unit

    override suspend fun injectInterpolatedPrintStart(file: FileReference.File) = Unit

    override suspend fun injectInterpolatedTemperatureTarget(targets: Map<String, Float>) = Unit

    override suspend fun emitEvent(e: Event) {
        mutableEventSource.emit(e)
    }

    /**
     * Each collection registers itself on start and unregisters on completion, which is what
     * drives connecting and disconnecting. Replayed events are delivered after onStart.
     */
    override fun eventFlow(tag: String, config: EventSource.Config): Flow<Event> = mutableEventSource
        .onStart {
            mutableSubscriptions.update { it + (config to tag) }
            // Uses the part of the default toString after "@" to tell handler instances apart in
            // logs.
            Napier.d("onStart for Flow (tag=$tag, eventSource=${this@MoonrakerEventHandler.toString().split("@")[1]}, filters=$config)", tag = logTag)
        }
        .onCompletion {
            mutableSubscriptions.update { it - (config to tag) }
            Napier.d("onCompletion for Flow (tag=$tag, eventSource=${this@MoonrakerEventHandler.toString().split("@")[1]})", tag = logTag)
        }

    /**
     * Collecting this flow does not register a subscription, so it never causes a connection by
     * itself.
     */
    override fun passiveEventFlow(): Flow<Event> = mutableEventSource.asSharedFlow()

    suspend fun handleServiceStateChange(serviceState: Map<String, ServiceState>?) {
        // Check for changes to the app being active, because this influences settings
        // Consider running as "ran = active" as there might not be information about the status.
        val oldCompanion = mutableCompanionServiceState.value?.octoapp
        val wasActive = oldCompanion?.state?.activeState == ActiveState.Active
        // The incoming states are merged with the stored ones through the plus extension, so the
        // new companion state is derived from the combined map. Example: nothing stored and an
        // incoming active octoapp entry turn false into true and emit SettingsUpdated.
        val newCompanion = (mutableCompanionServiceState.value + serviceState).octoapp
        val ran = newCompanion?.state?.activeState == ActiveState.Active
        if (wasActive != ran) {
            Napier.i("OctoApp service state changed to ${newCompanion?.state}", tag = logTag)
            emitEvent(Event.MessageReceived(Message.Event.SettingsUpdated(null)))
        }

        // The combined map of old and incoming states is stored.
        mutableCompanionServiceState.value = mutableCompanionServiceState.value + serviceState
        Napier.i("Service states are now ${mutableCompanionServiceState.value.description}", tag = logTag)
    }
}
