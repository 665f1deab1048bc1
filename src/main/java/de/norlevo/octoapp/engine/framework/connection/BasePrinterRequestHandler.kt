/*
 * Matches printer requests to their responses over a transport that can be swapped out. Each send
 * adds the request to a pending map and calls connect. It then sends on the current transport, if
 * there is one, and waits on a shared response flow for a matching id until the timeout.
 * useTransport sends every pending request again on the new transport and routes its responses
 * into that flow. The pending map drives connectionNeeded and awaitPendingRequests, and every
 * finished send removes its entry and calls disconnect.
 */
package de.norlevo.octoapp.engine.framework.connection

import de.norlevo.octoapp.sharedcommon.ext.sharedIO
import io.github.aakira.napier.Napier
import java.util.concurrent.CancellationException
import kotlin.time.Clock
import kotlin.time.Duration
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.onSubscription
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

abstract class BasePrinterRequestHandler<Method, Request : PrinterRequest<Method>, Response : PrinterResponse>(
    protected val logTag: String,
    protected val timeout: Duration,
    private val debugLogging: Boolean,
    private val connect: () -> Unit,
    private val disconnect: () -> Unit,
) : PrinterRequestHandler<Method, Request, Response> {

    protected val scope = CoroutineScope(Dispatchers.Default)
    private var currentTransport: PrinterConnectionTransport<Method, Request, Response, *>? = null
    /**
     * Keyed by request id, so a second request with the same id replaces the first, and the first
     * one to finish removes the entry for both.
     */
    private val pendingRequests = MutableStateFlow(emptyMap<String, Request>())
    /**
     * With no replay or buffer, a response emitted while no waiter is subscribed is dropped.
     */
    private val responses = MutableSharedFlow<Response>()
    override val connectionNeeded get() = pendingRequests.value.isNotEmpty()

    override suspend fun sendRequestWithResult(request: Request, longTimeout: Boolean) = internalSendRequest(
        request = request,
        longTimeout = longTimeout
    ).raw

    override suspend fun sendRequestIgnoringResult(request: Request) {
        // Runs detached in scope, so the caller returns at once and failures end here.
        scope.launch {
            try {
                internalSendRequest(request = request, longTimeout = false)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Already logged by internalSendRequest, nobody waits for the result.
            }
        }
    }

    override suspend fun useTransport(transport: PrinterConnectionTransport<Method, Request, Response, *>) {
        currentTransport = transport
        // The callback is not a suspend function, so each response is emitted from a launched
        // coroutine.
        transport.requestResponseCallback = { response ->
            scope.launch {
                responses.emit(response)
            }
        }
        // Requests still waiting from before are sent again on the new transport, so they survive
        // a reconnect.
        pendingRequests.value.values.forEach {
            Napier.i(tag = it.getLogTag(), message = "==> ${it.methodForLogging()} (Repeat)")
            transport.sendRequest(it)
        }
    }

    private suspend fun internalSendRequest(request: Request, longTimeout: Boolean) = withContext(Dispatchers.sharedIO) {
        val start = Clock.System.now()
        val logTag = request.getLogTag()

        try {
            val longRunningTimeout = 10.minutes
            // longTimeout selects the fixed 10 minutes instead of the constructor timeout.
            val timeout = if (longTimeout) longRunningTimeout else timeout

            // Timeout and log in any case
            withTimeout(timeout) {
                Napier.i(tag = logTag, message = "==> ${request.methodForLogging()}")
                // Registering and sending inside onSubscription makes sure this collector already
                // listens before the request goes out, so a fast response cannot be lost.
                val response = responses.onSubscription {
                    pendingRequests.update { it + (request.id to request) }
                    // Without a live connection the request stays pending and is sent again by
                    // useTransport once the new connection exists, so a send on a transport that
                    // just closed may fail.
                    connect()
                    try {
                        currentTransport?.sendRequest(request)
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        Napier.w(tag = logTag, message = "Sending failed, waiting for the connection: ${e.message}")
                    }
                }.first { it.requestId == request.id }
                // The subclass decides what happens to a response that carries an exception.
                response.exception?.let { handleRequestError(request, response, it, start) }
                Napier.i(tag = logTag, message = "<== ${request.methodForLogging()} (${Clock.System.now() - start})")
                response
            }
        } catch (e: TimeoutCancellationException) {
            Napier.i("<== ${request.methodForLogging()} cancelled (timeout after ${Clock.System.now() - start})", tag = logTag)
            throw e
        } catch (e: CancellationException) {
            Napier.i("<== ${request.methodForLogging()} cancelled after ${Clock.System.now() - start} (${e::class.qualifiedName})", tag = logTag)
            throw e
        } catch (e: Exception) {
            Napier.e("<== ${request.methodForLogging()} failed with ${e::class.qualifiedName} (${Clock.System.now() - start})", e, logTag)
            throw e
        } finally {
            // Runs on success, timeout, cancellation and failure, so a request never stays pending
            // after its caller stops waiting.
            pendingRequests.update { old ->
                old.filterKeys { k -> k != request.id }
            }
            // Paired with the connect call made for this request.
            disconnect()
        }
    }

    override suspend fun awaitPendingRequests() {
        // Suspends until no request is pending, and returns at once if the map is already empty.
        pendingRequests.first { it.isEmpty() }
    }

    abstract fun createResponse(request: Request, exception: Exception): Response

    override suspend fun failPendingRequests(exception: Exception) {
        while (true) {
            val old = pendingRequests.value
            old.forEach { entry ->
                responses.emit(createResponse(entry.value, exception))
            }
            // If the map changed while errors were emitted, the loop runs again on the new
            // snapshot. For example, snapshot {a}, then b is added, so the compareAndSet fails and
            // the next pass emits for a and b.
            if (pendingRequests.compareAndSet(old, emptyMap())) return
        }
    }

    protected abstract fun handleRequestError(request: Request, response: Response, exception: Exception, startTime: Instant)

    /**
     * For example, logTag "Printer" and id "42" give "Printer/Request/42".
     */
    private fun Request.getLogTag() = "$logTag/Request/${id}"
}
