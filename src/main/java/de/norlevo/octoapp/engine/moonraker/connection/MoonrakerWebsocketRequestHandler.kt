/*
 * Sends Moonraker JSON-RPC requests through a websocket transport and records each request in
 * flight in a shared map keyed by request id. A background coroutine watches that map. It calls
 * connect when the map goes from empty to non-empty and disconnect when it goes back to empty.
 * Each send adds its request before transmitting and removes it in a finally block, so success,
 * error, timeout and cancellation all release it. repeatPendingRequests resends whatever is still
 * in the map, and destroy cancels the watcher and any fire-and-forget sends.
 */
package de.norlevo.octoapp.engine.moonraker.connection

import de.norlevo.octoapp.engine.exceptions.InvalidApiKeyException
import de.norlevo.octoapp.engine.framework.json.engineJson
import de.norlevo.octoapp.engine.moonraker.dto.framework.MoonrakerRpcRequest
import de.norlevo.octoapp.engine.moonraker.dto.params.MoonrakerRpcParams
import de.norlevo.octoapp.engine.moonraker.exception.MoonrakerDatabaseNamespaceNotFoundException
import de.norlevo.octoapp.sharedcommon.exceptions.PrinterApiException
import de.norlevo.octoapp.sharedcommon.ext.sharedIO
import de.norlevo.octoapp.sharedcommon.http.framework.resolve
import io.github.aakira.napier.Napier
import io.ktor.http.Url
import java.util.concurrent.CancellationException
import kotlin.time.Clock
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.Json

class MoonrakerWebsocketRequestHandler internal constructor(
    internal val transport: MoonrakerWebsocketTransport,
    private val connect: () -> Unit,
    private val disconnect: () -> Unit,
    private val logTag: String,
    private val timeout: Duration,
    private val currentIOException: () -> Throwable?,
    private val url: () -> Url,
    private val debugLogging: Boolean,
) : MoonrakerRequestHandler {

    override val json: Json = engineJson
    /**
     * The map is replaced on each update. A second request with the same id replaces the first
     * entry, and whichever of them finishes first removes that id.
     */
    private val pendingRequests = MutableStateFlow(mapOf<Int, MoonrakerRpcRequest<MoonrakerRpcParams>>())
    /**
     * This scope owns the watcher and every sendRequestIgnoringResult job, and only destroy
     * cancels it.
     */
    private val scope = CoroutineScope(Dispatchers.Default)

    /**
     * True while at least one request is registered and has not yet reached the finally block of
     * internalSendRequest.
     */
    override val connectionNeeded: Boolean
        get() = pendingRequests.value.isNotEmpty()

    init {
        scope.launch {
            // The comparison is only used to observe transitions, every emission is kept
            pendingRequests.distinctUntilChanged { old, current ->
                Napier.v(tag = logTag, message = "Active request count changed: ${old.size} -> ${current.size} active flows")
                // Worked example with map sizes: 0→1 calls connect, 1→2 and 2→1 do nothing, and
                // 1→0 calls disconnect. StateFlow conflates values, so a quick 1→0→1 may be seen
                // as 1→1 and trigger neither call.
                when {
                    old.isEmpty() && current.isNotEmpty() -> connect()
                    old.isNotEmpty() && current.isEmpty() -> disconnect()
                    else -> Unit
                }
                false
            }.collect()
        }
    }

    /**
     * With a base tag "X" and request id 7, this gives "X/Request/7".
     */
    private val MoonrakerRpcRequest<*>.logTag get() = "${this@MoonrakerWebsocketRequestHandler.logTag}/Request/${id}"

    override suspend fun awaitPendingRequests() {
        // Returns at once if the map is already empty; otherwise it suspends until some update
        // empties it.
        pendingRequests.first { it.isEmpty() }
    }

    fun destroy() {
        scope.cancel("Destroyed")
    }

    suspend fun repeatPendingRequests() {
        // Iterates a snapshot taken at call time, so requests added during the loop are not
        // repeated. The original senders stay suspended in internalSendRequest and still remove
        // their own entries.
        pendingRequests.value.values.forEach { request ->
            Napier.i(tag = request.logTag, message = "==> jsonrpc://${request.method} (Repeat)")
            transport.repeatRequest(request)
        }
    }

    override suspend fun sendRequestIgnoringResult(request: MoonrakerRpcRequest<MoonrakerRpcParams>) {
        // The caller returns without waiting. Failures, including cancellation by destroy, are
        // only logged here.
        scope.launch {
            try {
                internalSendRequest(request, longTimeout = false)
            } catch (e: Exception) {
                Napier.e(tag = request.logTag, message = "Request with ignored result failed", throwable = e)
            }
        }
    }

    override suspend fun sendRequest(request: MoonrakerRpcRequest<MoonrakerRpcParams>, longTimeout: Boolean) =
        internalSendRequest(request, longTimeout)

    private suspend fun internalSendRequest(request: MoonrakerRpcRequest<MoonrakerRpcParams>, longTimeout: Boolean): String {
        val start = Clock.System.now()
        return try {
            // Registering first is what lets the watcher call connect for the first request. The
            // watcher runs in another coroutine, so connect is not guaranteed to run before the
            // transport send.
            pendingRequests.update { it + (request.id to request) }

            Napier.i(tag = request.logTag, message = "==> jsonrpc://${request.method}")
            request.params?.let { Napier.d(tag = request.logTag, message = "    ${request.params}") }

            val (parsedResponse, stringResponse) = withContext(Dispatchers.sharedIO) {
                // Long requests get ten minutes; all others use the configured timeout.
                withTimeout(if (longTimeout) 10.toDuration(DurationUnit.MINUTES) else timeout) {
                    transport.sendRequest(request)
                }
            }
            // For method "server.info" with id 3, this is built from url() and the path
            // "jsonrpc/server.info:3".
            val url = this.url().resolve("jsonrpc/${request.method}:${request.id}")

            when {
                parsedResponse.error == null -> {
                    Napier.i(tag = request.logTag, message = "<== jsonrpc://${request.method} (${Clock.System.now() - start})")
                    if (debugLogging) {
                        Napier.d(tag = request.logTag, message = "    $stringResponse")
                    }
                    stringResponse
                }

                // JSON-RPC error codes are mapped to specific exceptions. Any code not matched
                // here becomes a PrinterApiException that carries the code as its status code.
                parsedResponse.error.code == -32601 -> {
                    Napier.i(tag = request.logTag, message = "<== jsonrpc://${request.method} failed: ${parsedResponse.error.message} (Database entry not found)")
                    throw MoonrakerDatabaseNamespaceNotFoundException(parsedResponse.error.message, parsedResponse.error.code, url)
                }

                parsedResponse.error.code == -32602 -> {
                    Napier.i(tag = request.logTag, message = "<== jsonrpc://${request.method} failed: ${parsedResponse.error.message} (Unauthorized)")
                    throw InvalidApiKeyException(url)
                }

                else -> {
                    Napier.e(
                        tag = request.logTag,
                        message = "<== jsonrpc://${request.method} failed: ${parsedResponse.error} (${parsedResponse.error.code}, ${Clock.System.now() - start})"
                    )
                    throw PrinterApiException(
                        httpUrl = this.url().resolve("jsonrpc/${request.method}:${request.id}"),
                        httpStatusCode = parsedResponse.error.code,
                        message = parsedResponse.error.message,
                        raw = parsedResponse.error.message,
                    )
                }
            }
        } catch (e: TimeoutCancellationException) {
            // When the connection has recorded an IO error, that error is thrown in place of the
            // timeout, so callers see the underlying cause.
            val fixedException = currentIOException()
            Napier.i(
                tag = request.logTag,
                message = "<== jsonrpc://${request.method} cancelled " +
                        "(timeout after ${Clock.System.now() - start}, " +
                        "nested cause: ${fixedException?.let { it::class.qualifiedName }})"
            )
            throw fixedException ?: e
        } catch (e: CancellationException) {
            // This catch must follow the timeout catch because TimeoutCancellationException is a
            // subclass of CancellationException. Other cancellations are rethrown unchanged.
            Napier.i(
                tag = request.logTag,
                message = "<== jsonrpc://${request.method} cancelled " +
                        "after ${Clock.System.now() - start} " +
                        "(${e::class.qualifiedName})"
            )
            throw e
        } catch (e: PrinterApiException) {
            // A PrinterApiException, such as the one built above, is rethrown without a second
            // error log.
            throw e
        } catch (e: Exception) {
            Napier.e(tag = request.logTag, message = "<== jsonrpc://${request.method} failed with ${e::class.qualifiedName} (${Clock.System.now() - start})", throwable = e)
            throw e
        } finally {
            // This runs on every exit path. When the entry removed is the last one, the watcher
            // sees the map become empty and calls disconnect.
            pendingRequests.update { it - request.id }
        }
    }
}
