package de.norlevo.octoapp.engine.framework.connection

import de.norlevo.octoapp.engine.framework.BaseUrlRotator
import de.norlevo.octoapp.engine.models.event.Event
import de.norlevo.octoapp.sharedcommon.ext.sharedIO
import de.norlevo.octoapp.sharedcommon.http.ConnectionType
import de.norlevo.octoapp.sharedcommon.http.config.HttpClientSettings
import io.github.aakira.napier.Napier
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Keeps one transport to the printer open while the event handler or the request handler needs it.
 * A transport that fails or closes is replaced as long as [handleException] says so and the
 * connection is still needed; otherwise the pending requests fail with the error.
 */
abstract class BasePrinterConnection<
        Method,
        Request : PrinterRequest<Method>,
        Response : PrinterResponse,
        Status : PrinterStatus,
        Transport : PrinterConnectionTransport<Method, Request, Response, Status>,
        >(
    val baseUrlRotator: BaseUrlRotator,
    val httpSettings: HttpClientSettings,
    private val logTag: String,
) {

    abstract val requestHandler: PrinterRequestHandler<Method, Request, Response>
    abstract val eventHandler: PrinterEventHandler<Method, Request, Response, Status>

    private val parentJob = SupervisorJob()
    private var connectJob: Job? = null
    private var disconnectJob: Job? = null
    private var generation = 0
    private var reconnectCount = 0

    /**
     * Replaced on every connect: cancelling it stops all the last transport started.
     */
    var scope = CoroutineScope(SupervisorJob(parentJob) + Dispatchers.sharedIO)
        private set

    abstract fun createTransport(): Transport

    /**
     * Called after the transport failed or closed, with the number of failures in a row. May wait
     * (back off) or throw a better exception; returns whether to connect again.
     */
    abstract suspend fun handleException(e: Throwable, reconnectCount: Int): Boolean

    fun connectIfNeeded() {
        synchronized(this) {
            disconnectJob?.cancel()
            if (connectJob?.isActive != true) connect("needed")
        }
    }

    /**
     * Disconnects a second after neither handler needs the connection, so a request right after
     * the last one still finds it open.
     */
    fun disconnectIfNotNeeded() {
        synchronized(this) {
            if (isNeeded() || disconnectJob?.isActive == true) return
            disconnectJob = CoroutineScope(parentJob + Dispatchers.sharedIO).launch {
                delay(1.seconds)
                synchronized(this@BasePrinterConnection) {
                    if (!isNeeded()) disconnect("not needed")
                }
            }
        }
    }

    fun reconnect() {
        synchronized(this) {
            disconnect("reconnect")
            connect("reconnect")
        }
    }

    fun destroy() {
        eventHandler.destroy()
        synchronized(this) { disconnect("destroy") }
        parentJob.cancel("Destroyed")
    }

    private fun isNeeded() = eventHandler.connectionNeeded || requestHandler.connectionNeeded

    private fun disconnect(cause: String) {
        Napier.i(tag = logTag, message = "Disconnecting (cause=$cause)")
        generation++
        connectJob = null
        scope.cancel("Disconnected ($cause)")
    }

    private fun connect(cause: String) {
        Napier.i(tag = logTag, message = "Connecting (cause=$cause)")
        val current = ++generation
        val scope = CoroutineScope(
            SupervisorJob(parentJob) + Dispatchers.sharedIO + CoroutineExceptionHandler { _, e -> onFailure(current, e) }
        )
        this.scope = scope
        connectJob = scope.launch {
            val transport = createTransport()
            try {
                eventHandler.resetConnection()
                transport.connect {
                    scope.launch {
                        // Requests first: the event handler sends some while it initializes
                        requestHandler.useTransport(transport)
                        eventHandler.useTransport(transport) { reconnectCount = 0 }
                        eventHandler.emitEvent(Event.Connected(ConnectionType.Default))
                    }
                }
                throw IllegalStateException("Connection closed")
            } finally {
                transport.destroy()
            }
        }
    }

    private fun onFailure(failed: Int, e: Throwable) {
        synchronized(this) {
            // A failure of a transport already replaced or closed changes nothing
            if (failed != generation) return
            disconnect("failure")
        }
        Napier.w(tag = logTag, message = "Connection failed: ${e::class.simpleName}: ${e.message}")
        CoroutineScope(parentJob + Dispatchers.sharedIO).launch {
            val count = reconnectCount++
            var exception = e
            val again = try {
                handleException(e, count)
            } catch (thrown: Exception) {
                exception = thrown
                false
            }
            eventHandler.emitEvent(Event.Disconnected(exception = exception, reconnectCounter = count))
            synchronized(this@BasePrinterConnection) {
                // Connected or disconnected meanwhile: pending requests go to the new connection
                if (generation != failed + 1) return@launch
                if (again && isNeeded()) {
                    connect("reconnect after failure")
                    return@launch
                }
            }
            requestHandler.failPendingRequests(exception as? Exception ?: IllegalStateException(exception))
        }
    }
}
