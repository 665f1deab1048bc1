package de.norlevo.octoapp.engine.framework.connection

import de.norlevo.octoapp.engine.EventSink
import de.norlevo.octoapp.engine.EventSource
import de.norlevo.octoapp.engine.PrinterEngineHttpClientSettings
import kotlin.time.Duration
import kotlinx.coroutines.flow.StateFlow

/**
 * A request to the printer; its response carries the same [id].
 */
interface PrinterRequest<Method> {
    val method: Method
    val id: String
    fun methodForLogging(): String
    fun bodyForLogging(): String
}

/**
 * The answer to the request with [requestId]: the [raw] body, or the [exception] it failed with.
 */
interface PrinterResponse {
    val requestId: String
    val exception: Exception?
    val raw: String
}

/**
 * A status pushed by the printer.
 */
interface PrinterStatus

/**
 * One connection to the printer. [connect] suspends while the connection lives and calls
 * connectionReady once requests can be sent.
 */
interface PrinterConnectionTransport<Method, Request : PrinterRequest<Method>, Response : PrinterResponse, Status : PrinterStatus> {
    var statusUpdateCallback: (Status) -> Unit
    var requestResponseCallback: (Response) -> Unit
    suspend fun sendRequest(request: Request)
    suspend fun connect(connectionReady: () -> Unit)
    fun destroy()
}

interface PrinterRequestHandler<Method, Request : PrinterRequest<Method>, Response : PrinterResponse> {
    /**
     * True while requests wait for their response.
     */
    val connectionNeeded: Boolean
    suspend fun sendRequestWithResult(request: Request, longTimeout: Boolean = false): String
    suspend fun sendRequestIgnoringResult(request: Request)
    suspend fun useTransport(transport: PrinterConnectionTransport<Method, Request, Response, *>)
    suspend fun awaitPendingRequests()
    suspend fun failPendingRequests(exception: Exception)
}

interface PrinterEventHandler<Method, Request : PrinterRequest<Method>, Response : PrinterResponse, Status : PrinterStatus> : EventSource, EventSink {
    /**
     * True while someone collects the events.
     */
    val connectionNeeded: Boolean
    val active: StateFlow<Boolean>
    fun calculateExpectedMessageInterval(settings: PrinterEngineHttpClientSettings): Duration
    suspend fun useTransport(transport: PrinterConnectionTransport<Method, Request, Response, Status>, onMessageReceived: () -> Unit)
    fun destroy()
    fun resetConnection()
}
