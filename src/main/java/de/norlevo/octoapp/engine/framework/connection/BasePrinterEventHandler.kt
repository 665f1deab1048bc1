/*
 * Turns printer status updates pushed by a transport into Message.Current events on one shared
 * replaying flow, and connects or disconnects based on who is collecting that flow. A transport
 * calls handleStatusUpdate, which merges the status through backfillStatus, then emitNow maps it
 * with mapToCurrent, applies any active alterations, caches the result and emits it. Each
 * eventFlow collection adds a subscription entry while it runs, and observeSubscriptionCount turns
 * that list into the active flag, the shared update interval and connect/disconnect calls.
 * withLastEventsReceived either reuses the cached current message or opens such a subscription and
 * waits for a fresh one.
 */
package de.norlevo.octoapp.engine.framework.connection

import de.norlevo.octoapp.engine.EventSource
import de.norlevo.octoapp.engine.PrinterEngineHttpClientSettings
import de.norlevo.octoapp.engine.models.event.Event
import de.norlevo.octoapp.engine.models.event.Message
import de.norlevo.octoapp.engine.models.files.FileReference
import io.github.aakira.napier.Napier
import kotlin.time.Clock
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlin.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.dropWhile
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeout

abstract class BasePrinterEventHandler<Method, Request : PrinterRequest<Method>, Response : PrinterResponse, Status : PrinterStatus>(
    logTag: String,
    internal val connect: () -> Unit,
    internal val disconnect: () -> Unit,
    private val emptyStatus: Status
) : PrinterEventHandler<Method, Request, Response, Status> {

    /**
     * Only used to log every tenth status, and set back to zero by resetConnection.
     */
    private var statusCounter = 0
    val logTag = "$logTag/Status"

    /**
     * New collectors first get up to the last 16 events; 16 more slots of buffer let emit continue
     * past slow collectors before it suspends.
     */
    private val mutableEventSource = MutableSharedFlow<Event>(replay = 16, extraBufferCapacity = 16)
    /**
     * One entry per running eventFlow collection; removal with minus drops only the first equal
     * pair, so duplicate config/tag pairs are each counted.
     */
    private val mutableSubscriptions =
        MutableStateFlow<List<Pair<EventSource.Config, String>>>(listOf())
    private val scope = CoroutineScope(Dispatchers.Default)
    private val statusEmitMutex = Mutex()
    private var mutableStatus = MutableStateFlow(emptyStatus)
    /**
     * DISTANT_PAST makes the cache count as stale, so the first withLastEventsReceived call always
     * waits for a live message.
     */
    private val mutableCurrentMessage = MutableStateFlow(
        Message.Current(
            serverTime = Instant.DISTANT_PAST,
            localTime = Instant.DISTANT_PAST,
        )
    )
    /**
     * Applied in insertion order to every mapped message until alterStatusWhile removes them.
     */
    private val statusAlterations =
        MutableStateFlow<List<(Message.Current) -> Message.Current>>(emptyList())
    private val mutableActive = MutableStateFlow(false)

    /**
     * Smallest interval requested by any subscriber, or null when none asks for one.
     */
    internal val updateInterval = MutableStateFlow<Duration?>(null)

    override val connectionNeeded
        get() = mutableSubscriptions.value.isNotEmpty()
    override val active = mutableActive.asStateFlow()
    val status: StateFlow<Status> = mutableStatus.asStateFlow()

    init {
        observeSubscriptionCount()
    }

    /**
     * For example, with no requested interval and a ping pong timeout of 10 seconds, the result is
     * 15 seconds.
     */
    override fun calculateExpectedMessageInterval(settings: PrinterEngineHttpClientSettings): Duration {
        // A new current message is expected within the update interval (5 seconds if none is requested)
        // plus the ping pong timeout
        val pollingInterval = updateInterval.value ?: 5.seconds
        return pollingInterval + settings.general.timeouts.webSocketPingPongTimeout
    }

    override suspend fun useTransport(
        transport: PrinterConnectionTransport<Method, Request, Response, Status>,
        onMessageReceived: () -> Unit
    ) {
        // The callback is set before initializeAfterConnection runs, so updates arriving during
        // initialization are already handled; the Connected message is emitted only after it
        // returns.
        transport.statusUpdateCallback = {
            onMessageReceived()
            handleStatusUpdate(it)
        }
        emitEvent(Event.MessageReceived(initializeAfterConnection()))
    }

    abstract suspend fun initializeAfterConnection(): Message.Connected

    protected fun handleStatusUpdate(status: Status) {
        mutableStatus.update { m -> backfillStatus(m, status) }
        // The emit reads mutableStatus.value inside the lock rather than the argument, so
        // whichever launched coroutine runs, it sends the newest merged status.
        scope.launch { statusEmitMutex.withLock { emitNow(mutableStatus.value) } }
        // Post-increment logs statuses 0, 10, 20 and so on.
        if (statusCounter++ % 10 == 0) {
            Napier.d(tag = logTag, message = "Status ${statusCounter - 1}: ${mutableStatus.value}")
        }
    }

    override fun destroy() {
        scope.cancel(message = "destroyed")
    }

    override fun resetConnection() {
        statusCounter = 0
    }

    /**
     * Collecting registers the subscription, which can trigger connect; cancellation or completion
     * removes it again.
     */
    override fun eventFlow(tag: String, config: EventSource.Config) = mutableEventSource
        .onStart {
            mutableSubscriptions.update { it + (config to tag) }
            Napier.d(
                tag = logTag,
                message = "onStart for Flow (tag=$tag, eventSource=${
                    this@BasePrinterEventHandler.toString().split("@")[1]
                }, filters=$config)"
            )
        }
        .onCompletion {
            mutableSubscriptions.update { it - (config to tag) }
            Napier.d(
                tag = logTag,
                message = "onCompletion for Flow (tag=$tag, eventSource=${
                    this@BasePrinterEventHandler.toString().split("@")[1]
                })"
            )
        }


    /**
     * Collecting this flow adds no subscription, so it never causes a connect and only sees events
     * others bring in.
     */
    override fun passiveEventFlow() = mutableEventSource.asSharedFlow()

    private fun observeSubscriptionCount() {
        scope.launch {
            mutableSubscriptions
                .onEach { subscriptions ->
                    mutableActive.value = subscriptions.isNotEmpty()
                    // For example, intervals of 2 s, none and 5 s give 2 s; if no one requests an
                    // interval it becomes null.
                    updateInterval.update { subscriptions.mapNotNull { it.first.updateInterval }.minOrNull() }
                    Napier.d(
                        tag = logTag,
                        message = "Flow count changed: ${subscriptions.map { it.second }} (lightweight=${
                            isLightweight(subscriptions)
                        })"
                    )
                }.map { it.isNotEmpty() }
                .distinctUntilChanged()
                // Nothing to disconnect before the first subscriber; this runs while the owning
                // connection is still being constructed and can't be called back yet
                .dropWhile { !it }
                .collect {
                    // Runs only on changes: connect when the first subscriber appears, disconnect
                    // when the last one leaves.
                    if (it) connect() else disconnect()
                }
        }
    }

    /**
     * Lightweight means every subscriber asked for an update interval; an empty list also counts.
     */
    private fun isLightweight(subscriptions: List<Pair<EventSource.Config, String>>) =
        subscriptions.isEmpty() || subscriptions.all { it.first.updateInterval != null }

    /**
     * Ensures the latest status received from the printer is "recent" within a certain time frame, triggering
     * a update if needed.
     *
     * This is done by comparing the local time with the last [Message.Current] received. If it was longer then 10 seconds, we will force a
     * connection with the given [tag] and wait up to 10 seconds for a new [Message.Current].
     * The [block] is called with the latest [Message.Current] and status.
     */
    internal suspend fun <T> withLastEventsReceived(tag: String, block: suspend (Message.Current, Status) -> T): T {
        // absoluteValue makes a cached time in the future count the same as one in the past.
        val diff = mutableCurrentMessage.value.localTime.minus(Clock.System.now()).absoluteValue
        if (diff < 10.seconds) {
            Napier.v(tag = logTag, message = "Current message cache recent, reusing")
            return block(mutableCurrentMessage.value, mutableStatus.value)
        } else {
            Napier.i(tag = logTag, message = "Current message cache stale, forcing connection (last current message: ${mutableCurrentMessage.value.localTime})")
            return withTimeout(10.seconds) {
                // Replayed events are dropped so only a Current message emitted after subscribing
                // ends the wait; subscribing through eventFlow also requests a connection.
                val replayed = mutableEventSource.replayCache.size
                eventFlow(tag)
                    .drop(replayed)
                    .first { it is Event.MessageReceived && it.message is Message.Current }
                // Read the values again, they changed while waiting
                block(mutableCurrentMessage.value, mutableStatus.value)
            }
        }
    }

    /**
     * The alteration is added and emitted before action runs, and removed and emitted again
     * afterwards whether action returns or throws, so subscribers see both changes.
     */
    suspend fun alterStatusWhile(alter: (Message.Current) -> Message.Current, action: suspend () -> Unit) {
        try {
            statusAlterations.update { it + alter }
            emitNow(mutableStatus.value)
            action()
        } catch (t: Throwable) {
            // Removal is by equality with the same function instance, so the caller's lambda must
            // be the one that was added.
            statusAlterations.update { it - alter }
            emitNow(mutableStatus.value)
            throw t
        }
        statusAlterations.update { it - alter }
        emitNow(mutableStatus.value)
    }

    protected suspend fun emitNow() {
        emitNow(mutableStatus.value)
    }

    /**
     * A null mapping only logs a warning; the cached current message and the flow stay unchanged.
     */
    private suspend fun emitNow(status: Status) {
        val m = mapToCurrent(status)

        if (m == null) {
            Napier.w(tag = logTag, message = "Unable to map status to current")
        } else {
            // With alterations [a, b], the emitted message is b(a(m)).
            val r = statusAlterations.value.fold(m) { v, fn -> fn(v) }
            mutableCurrentMessage.value = r
            emitEvent(Event.MessageReceived(r))
        }
    }

    override suspend fun emitEvent(e: Event) {
        mutableEventSource.emit(e)
    }

    /**
     * No-op defaults that subclasses may override.
     */
    override suspend fun injectInterpolatedTemperatureTarget(targets: Map<String, Float>) = Unit
    override suspend fun injectInterpolatedPrintStart(file: FileReference.File) = Unit
    override suspend fun injectInterpolatedEvent(event: (Message.Current) -> Message.Event) = Unit

    /**
     * Returning null skips emission for that status.
     */
    abstract suspend fun mapToCurrent(status: Status): Message.Current?

    abstract fun backfillStatus(previous: Status, new: Status): Status
}
