/*
 * Tracks whether a websocket is alive using coroutines launched in scopes the caller supplies.
 * notifyConnectionStarted starts a timer for the first message, and notifyMessageReceived cancels
 * it and records when the latest message arrived. notifyConnectionEstablished runs a
 * once-per-second loop. If no message comes within noMessageTimeout, the loop may first request
 * one, then sets a flag and calls reconnect. The next start sees that flag and emits a
 * Disconnected event if 5 seconds pass without a message. All state lives in plain mutable fields
 * that these coroutines share.
 */
package de.norlevo.octoapp.engine.framework

import de.norlevo.octoapp.engine.EventSink
import de.norlevo.octoapp.engine.exceptions.WebsocketDeadException
import de.norlevo.octoapp.engine.models.event.Event
import de.norlevo.octoapp.sharedcommon.exceptions.SuppressedIllegalStateException
import io.github.aakira.napier.Napier
import java.util.concurrent.CancellationException
import kotlin.time.Clock
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlin.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * With the default countToConsiderBroken of 2, the first two first-message timeouts throw
 * WebsocketDeadException and the third calls onWebsocketBroken. watchdogCount is never reset in
 * this class, so these timeouts are counted over the watchdog's whole lifetime.
 */
class WebsocketWatchdog(
    private val enabled: Boolean,
    private val logTag: () -> String,
    private val eventSink: EventSink,
    private val onWebsocketBroken: suspend (Throwable) -> Unit,
    private val reconnect: () -> Unit,
    connectTimeout: Duration,
    private val countToConsiderBroken: Int = 2,
) {

    private var firstMessageJob: Job? = null
    /**
     * Incremented on every start and sent in the Disconnected event. It resets to 0 only when a
     * message cancels a pending start job.
     */
    private var reconnectCounter = 0
    /**
     * Set by the liveness loop just before it calls reconnect. The next notifyConnectionStarted
     * consumes it and clears it.
     */
    private var reportDisconnectOnStart = false
    private var reportDisconnectOnStartJob: Job? = null
    private var watchdogCount = 0
    private val connectTimeout = connectTimeout
    /**
     * Starting in the distant past makes isTimedOut true until establishment or a message sets a
     * real time.
     */
    private var lastMessageReceivedAt = Instant.DISTANT_PAST


    fun notifyConnectionStarted(scope: CoroutineScope) = scope.launch {
        reconnectCounter++

        Napier.i(tag = logTag(), message = "Notify connecting")

        // Cancel any previous watchdog (reconnect case)
        reportDisconnectOnStartJob?.cancel("Reconnected")
        // Cancelling both jobs from the previous attempt leaves at most one of each running.
        firstMessageJob?.cancel("Reconnected")

        // Start new watchdog
        firstMessageJob = scope.launch {
            try {
                awaitFirstMessage()
            } catch (e: CancellationException) {
                // Cancellation is rethrown before the general catch so that normal cancellation is
                // not logged as an error.
                throw e
            } catch (e: Exception) {
                Napier.e(tag = logTag(), message = "First message job encountered  exception / ${e::class.simpleName} : ${e.message}")
                throw e
            }
        }.also {
            // This handler runs on any completion, including failure and the broken-socket path,
            // not only on cancellation.
            it.invokeOnCompletion {
                Napier.d(tag = logTag(), message = "Cancelled first message observation")
            }
        }

        // Start disconnect watchdog
        if (reportDisconnectOnStart) {
            reportDisconnectOnStart = false
            // This plain launch is a child of the outer coroutine, so cancelling the Job returned
            // by this method also cancels it.
            reportDisconnectOnStartJob = launch {
                val delay = 5.seconds
                Napier.i(tag = logTag(), message = "Report disconnect at start, will report disconnect if not connected in $delay")
                delay(delay)
                Napier.i(tag = logTag(), message = "Report disconnect at start, $delay passed without connection")
                eventSink.emitEvent(
                    Event.Disconnected(
                        exception = SuppressedIllegalStateException("No messages for $delay"),
                        reconnectCounter = reconnectCounter,
                    )
                )
            }
            reportDisconnectOnStartJob?.invokeOnCompletion { Napier.i(tag = logTag(), message = "Report disconnect at start completed") }
        }
    }

    fun notifyConnectionEstablished(
        scope: CoroutineScope,
        noMessageTimeout: Duration,
        requestMessage: (suspend () -> Unit)? = null
    ) = (if (!enabled) {
        // Returns null when disabled, so the method's result type is Job?.
        Napier.i(tag = logTag(), message = "Watchdog disabled, connection established").let { null }
    } else scope.launch {
        Napier.i(tag = logTag(), message = "Ensuring connection stays alive (noMessageTimeout=$noMessageTimeout)")

        // Set timeout for interval
        lastMessageReceivedAt = Clock.System.now()

        // Example with noMessageTimeout of 30s: about 31s after the last message, requestMessage
        // is called and the loop waits 5s. If a message bumped lastMessageReceivedAt in that time,
        // the loop continues; otherwise it falls through to reconnect.
        while (isActive) {
            // Check for timeout
            delay(1.seconds)
            if (isTimedOut(noMessageTimeout)) {
                // Timed out, check if we can request a message
                if (requestMessage != null) {
                    // Request a message. If we get a message in the next 5s, we are fine
                    Napier.d(tag = logTag(), message = "Missed message timeout, requesting message...")
                    requestMessage()
                    delay(5.seconds)

                    if (!isTimedOut(noMessageTimeout)) {
                        // We got a message, reset interval
                        Napier.d(tag = logTag(), message = "Message received after requesting, resetting timeout")
                        continue
                    }
                }

                // Looks like we really dropped the connection, try reconnect
                Napier.d(tag = logTag(), message = "Missed message timeout, no messages for $noMessageTimeout -> reconnecting")
                reportDisconnectOnStart = true
                reconnect()
            }
        }
    })

    /**
     * Strictly greater than: a message exactly timeout ago is not yet a timeout.
     */
    private fun isTimedOut(timeout: Duration) = Clock.System.now() > lastMessageReceivedAt + timeout

    /**
     * Returns Unit immediately when disabled, so no first-message timeout is ever raised.
     */
    internal suspend fun awaitFirstMessage() = if (!enabled) {
        Napier.i(tag = logTag(), message = "Watchdog disabled, awaiting first message")

    } else {
        // Wait 5 seconds longer than the connect timeout before the watchdog fires
        val delay = connectTimeout + 5.seconds
        Napier.i(tag = logTag(), message = "Watchdog started for $delay, waiting for first message")
        delay(delay)

        // Since the message did not arrive in time we consider this socket broken
        watchdogCount++
        if (watchdogCount <= countToConsiderBroken) {
            Napier.w(tag = logTag(), message = "Watchdog triggered, resetting")
            throw WebsocketDeadException("Watchdog task not cancelled, reconnecting")

        } else {
            val message = "Websocket considered permanently broken after $watchdogCount watchdog violations"
            val exception = WebsocketDeadException(message)
            Napier.e(tag = logTag(), message = message, throwable = exception)
            Napier.w(tag = logTag(), message = "Watchdog triggered, considering connection permanently broken")
            onWebsocketBroken(exception)
        }
    }

    /**
     * The first-message job only counts as pending when enabled, while the disconnect report job
     * counts either way. The last-message time is bumped on every call.
     */
    fun notifyMessageReceived() {
        // Cancel if watchdog isn't done yet.
        ((enabled && firstMessageJob?.isActive == true) || (reportDisconnectOnStartJob?.isActive == true)).let { cancel ->
            if (cancel) {
                Napier.w(tag = logTag(), message = "First message received, cancelling job")
                firstMessageJob?.cancel("First message received")
                reportDisconnectOnStartJob?.cancel("First message received")
                firstMessageJob = null
                reportDisconnectOnStartJob = null
                reconnectCounter = 0
            }
        }

        // Bump last message
        lastMessageReceivedAt = Clock.System.now()
    }

    /**
     * The loop Job returned by notifyConnectionEstablished is not tracked here, so the caller must
     * stop it.
     */
    fun notifyStopped() {
        firstMessageJob?.cancel("Notify stopped")
        reportDisconnectOnStartJob?.cancel("Notify stopped")
    }
}
