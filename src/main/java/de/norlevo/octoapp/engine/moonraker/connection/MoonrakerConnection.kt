/*
 * Manages the lifecycle of one Moonraker connection by running a transport inside a fresh
 * coroutine scope for each connect. The transport is websocket or HTTP, chosen by
 * allowWebSocketTransport at construction. connect cancels any earlier scope, builds a new one
 * under parentJob and starts the transport there. Uncaught exceptions are routed back to that
 * transport. The event handler and transport call back through connect and disconnectIfNotNeeded;
 * the latter schedules a one-second delayed disconnect that a later connect cancels.
 */
package de.norlevo.octoapp.engine.moonraker.connection

import de.norlevo.octoapp.engine.framework.BaseUrlRotator
import de.norlevo.octoapp.engine.moonraker.MoonrakerEngineBuilder
import de.norlevo.octoapp.sharedcommon.Platform
import de.norlevo.octoapp.sharedcommon.ext.sharedIO
import io.github.aakira.napier.Napier
import io.ktor.client.HttpClient
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class MoonrakerConnection(
    baseUrlRotator: BaseUrlRotator,
    httpClient: () -> HttpClient,
    private val parentJob: Job = SupervisorJob(),
    platform: Platform,
    apiKey: String?,
    settings: MoonrakerEngineBuilder.HttpClientSettings,
    probe: suspend () -> Unit,
    private val allowWebSocketTransport: Boolean,
) {

    /**
     * Pending delayed disconnect, cancelled by ensureDisconnected or by a connect that finds the
     * connection already up.
     */
    private var disconnectJob: Job? = null
    /**
     * Replaced on every connect; the lambdas handed to the event handler and transports read it at
     * call time, so they always get the current scope.
     */
    private lateinit var scope: CoroutineScope
    private val logTag = settings.general.logTag
    /**
     * Set true by connect and cleared only by an immediate disconnect; compareAndSet lets just one
     * caller observe the false-to-true change.
     */
    private val connected = MutableStateFlow(false)

    /**
     * The request-handler lambda reads activeTransport lazily because that property is initialised
     * after this one.
     */
    internal val eventHandler = MoonrakerEventHandler(
        { connect(it, "event-flow") },
        ::disconnectIfNotNeeded,
        "$logTag/Event",
        { scope },
        { activeTransport.requestHandler },
    )

    /**
     * Lets the transports reach this class's private connect and disconnect logic.
     */
    private val adapter = object : TransportAdapter {
        override fun disconnectIfNotNeeded() = this@MoonrakerConnection.disconnectIfNotNeeded()
        override fun disconnect(cause: String, afterDelay: Boolean) = this@MoonrakerConnection.disconnect(cause, afterDelay)
        override fun connect(reconnectIfConnected: Boolean, cause: String) = this@MoonrakerConnection.connect(reconnectIfConnected, cause)
    }

    /**
     * Not reassigned in this class, so the transport stays fixed for the object's lifetime.
     */
    private var activeTransport: MoonrakerTransport = if (allowWebSocketTransport) {
        MoonrakerWebsocketTransport(
            scope = { scope },
            baseUrlRotator = baseUrlRotator,
            httpClient = httpClient,
            apiKey = apiKey,
            platform = platform,
            logTag = "$logTag/WS",
            eventHandler = eventHandler,
            connectionAdapter = adapter,
            probe = probe,
            httpClientSettings = settings
        )
    } else {
        MoonrakerHttpTransport(
            scope = { scope },
            baseUrlRotator = baseUrlRotator,
            logTag = "$logTag/HTTP",
            httpClient = httpClient,
            platform = platform,
            settings = settings,
            apiKey = apiKey,
            probe = probe,
            eventHandler = eventHandler,
            connectionAdapter = adapter,
        )
    }

    /**
     * Captured once at construction from the chosen transport.
     */
    val requestHandler = activeTransport.requestHandler

    fun reconnect() = connect(
        reconnectIfConnected = true,
        cause = "external-reconnect-command",
    )

    /**
     * Stops the event handler first, then disconnects immediately without the delay.
     */
    fun destroy() {
        eventHandler.destroy()
        disconnect("destroy")
    }

    fun connect(reconnectIfConnected: Boolean = true, cause: String) {
        // If connected was false it becomes true and wasDisconnected is true; if it was already
        // true, nothing changes and wasDisconnected is false.
        val wasDisconnected = connected.compareAndSet(false, true)
        val lightweight = eventHandler.isLightweight

        // Returns early only when the caller declined a reconnect and a connection is already up.
        // The pending delayed disconnect is cancelled so that connection survives.
        if (!reconnectIfConnected && !wasDisconnected) {
            disconnectJob?.cancel("Connected")
            Napier.d(tag = logTag, message = "Skipping connect, already connected (cause=$cause)")
            return
        }

        Napier.i(tag = logTag, message = "Connecting... (cause=$cause)")

        // Cancels the previous scope before replacing it, so coroutines from the old transport
        // stop.
        ensureDisconnected()
        // Its children fail independently, and cancelling parentJob cancels every connection
        // scope.
        val child = SupervisorJob(parentJob)
        val handler = CoroutineExceptionHandler { _, t ->
            activeTransport.handleException(t)
        }
        scope = CoroutineScope(child + Dispatchers.sharedIO + handler)
        scope.launch {
            Napier.i(
                tag = logTag,
                message = "Connecting transport: ${activeTransport::class.simpleName}"
            )
            // Event state is reset before the transport begins delivering new events.
            eventHandler.resetConnection()
            activeTransport.connect(lightweight)
        }
    }

    /**
     * Both handlers can veto; the event handler is checked first.
     */
    private fun disconnectIfNotNeeded(): Unit = when {
        eventHandler.connectionNeeded -> Napier.i(tag = logTag, message = "Ignoring disconnect, event handler needs connection")
        activeTransport.requestHandler.connectionNeeded -> Napier.i(tag = logTag, message = "Ignoring disconnect, request handler needs connection")
        else -> disconnect("not needed", afterDelay = true)
    }

    private fun disconnect(cause: String, afterDelay: Boolean = false) {
        // Falls back to an immediate disconnect when no scope exists yet to host a delayed job.
        if (!afterDelay || !::scope.isInitialized) {
            Napier.i(tag = logTag, message = "Disconnecting... (cause=$cause)")
            connected.update { false }
            ensureDisconnected()
        } else {
            // An already pending delayed disconnect is kept rather than restarted, so repeated
            // calls do not extend the one-second wait.
            if (disconnectJob?.isActive == true) return

            val disconnectDelay = 1.toDuration(DurationUnit.SECONDS)
            Napier.d(tag = logTag, message = "Disconnecting in $disconnectDelay unless connected again (cause=$cause)")

            if (disconnectJob?.isActive == true) return
            // Runs inside the current scope, so a reconnect that cancels the scope also cancels
            // this job. When the wait ends, the call passes afterDelay as false and disconnects
            // immediately.
            disconnectJob = scope.launch {
                try {
                    delay(disconnectDelay)
                    disconnect(cause)
                } catch (e: CancellationException) {
                    Napier.d(tag = logTag, message = "Delayed disconnect cancelled (${e.message})")
                    // Rethrown so that cancellation keeps propagating normally.
                    throw e
                }
            }
        }
    }

    /**
     * Can be called repeatedly; the scope is only cancelled when it exists and is still active.
     */
    private fun ensureDisconnected() {
        disconnectJob?.cancel("Reconnected")
        if (::scope.isInitialized && scope.isActive) {
            scope.cancel("Disconnected")
        }
    }

    interface TransportAdapter {
        fun disconnectIfNotNeeded()
        fun disconnect(cause: String, afterDelay: Boolean = false)
        fun connect(reconnectIfConnected: Boolean = true, cause: String)
    }
}
