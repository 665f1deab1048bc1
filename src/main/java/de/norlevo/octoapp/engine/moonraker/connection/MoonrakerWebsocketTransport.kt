/*
 * Keeps one Moonraker websocket open through the base URL rotator and carries JSON-RPC calls over
 * it. Each incoming frame goes through parseResponse. Responses go into a shared flow, where each
 * waiting sendRequest picks the one with its id; notifications go to the event handler. session
 * and sentOn are guarded by sendLock. Because each request records the session it was sent on,
 * repeating the pending requests on a new socket sends each of them once there. Failures reach
 * handleException, which emits Disconnected and reconnects after a delay that grows from 1 to 5
 * seconds.
 */
package de.norlevo.octoapp.engine.moonraker.connection

import de.norlevo.octoapp.engine.framework.BaseUrlRotator
import de.norlevo.octoapp.engine.framework.json.engineJson
import de.norlevo.octoapp.engine.framework.urlFromPath
import de.norlevo.octoapp.engine.models.event.Event
import de.norlevo.octoapp.engine.models.event.Message
import de.norlevo.octoapp.engine.moonraker.MoonrakerEngineBuilder
import de.norlevo.octoapp.engine.moonraker.dto.framework.MoonrakerRpcRequest
import de.norlevo.octoapp.engine.moonraker.dto.incoming.MoonrakerIncomingMessage
import de.norlevo.octoapp.engine.moonraker.dto.incoming.MoonrakerNotifyFileListChange
import de.norlevo.octoapp.engine.moonraker.dto.incoming.MoonrakerNotifyGcodeResponse
import de.norlevo.octoapp.engine.moonraker.dto.incoming.MoonrakerNotifyHistoryChange
import de.norlevo.octoapp.engine.moonraker.dto.incoming.MoonrakerNotifyKlippyDisconnected
import de.norlevo.octoapp.engine.moonraker.dto.incoming.MoonrakerNotifyKlippyReady
import de.norlevo.octoapp.engine.moonraker.dto.incoming.MoonrakerNotifyKlippyShutdown
import de.norlevo.octoapp.engine.moonraker.dto.incoming.MoonrakerNotifyServiceStateChange
import de.norlevo.octoapp.engine.moonraker.dto.incoming.MoonrakerNotifyStatus
import de.norlevo.octoapp.engine.moonraker.dto.incoming.MoonrakerProcStateUpdate
import de.norlevo.octoapp.engine.moonraker.dto.incoming.MoonrakerUnparsedRpcResponse
import de.norlevo.octoapp.engine.moonraker.dto.incoming.MoonrakerWebcamChange
import de.norlevo.octoapp.engine.moonraker.dto.params.MoonrakerRpcParams
import de.norlevo.octoapp.engine.moonraker.dto.params.MoonrakerServerConnectionIdentifyParams
import de.norlevo.octoapp.engine.moonraker.serializer.MoonrakerIncomingMessageSerializer
import de.norlevo.octoapp.engine.moonraker.serializer.MoonrakerRpcParamsSerializer
import de.norlevo.octoapp.sharedcommon.Platform
import de.norlevo.octoapp.sharedcommon.exceptions.SuppressedIllegalStateException
import de.norlevo.octoapp.sharedcommon.http.config.LogLevel
import io.github.aakira.napier.Napier
import io.ktor.client.HttpClient
import io.ktor.client.plugins.websocket.DefaultClientWebSocketSession
import io.ktor.client.plugins.websocket.webSocket
import io.ktor.client.request.header
import io.ktor.http.URLProtocol
import io.ktor.http.isSecure
import io.ktor.websocket.Frame
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json

/**
 * Talks to Moonraker over its JSON-RPC websocket at {base}/websocket. Requests and their responses
 * are matched by id; notifications go to the event handler. Requests still waiting when the
 * websocket is replaced are sent again on the new one.
 */
internal class MoonrakerWebsocketTransport(
    private val scope: () -> CoroutineScope,
    private val baseUrlRotator: BaseUrlRotator,
    val httpClient: () -> HttpClient,
    private val apiKey: String?,
    private val platform: Platform,
    val logTag: String,
    val eventHandler: MoonrakerEventHandler,
    connectionAdapter: MoonrakerConnection.TransportAdapter,
    private val probe: suspend () -> Unit,
    httpClientSettings: MoonrakerEngineBuilder.HttpClientSettings,
) : MoonrakerTransport {

    /**
     * The connection adapter is used both for reconnects after errors and for Klippy state
     * changes.
     */
    val adapter = connectionAdapter
    /**
     * Reset to 0 at the start of each connect.
     */
    var messageCounter = 0
    /**
     * Holds the last failure, set in handleException, and given to the request handler as
     * currentIOException.
     */
    val currentException = MutableStateFlow<Throwable?>(null)
    /**
     * With no collector, an emitted response is dropped, because a shared flow without replay
     * keeps nothing. The extra buffer of 64 lets emit continue while collectors lag.
     */
    private val responses = MutableSharedFlow<Pair<MoonrakerUnparsedRpcResponse, String>>(extraBufferCapacity = 64)
    /**
     * Guards session and sentOn, so that sending and swapping the session never interleave.
     */
    private val sendLock = Mutex()
    /**
     * This is null while no websocket is open. Requests made then are only logged, and they wait
     * for the next session.
     */
    private var session: DefaultClientWebSocketSession? = null
    /**
     * Maps each request id to the session it was written to. sendRequest removes the entry when it
     * finishes.
     */
    private val sentOn = mutableMapOf<Int, DefaultClientWebSocketSession>()
    /**
     * Counts failures in a row for the reconnect delay. The initializeConnection callback resets
     * it to 0.
     */
    private var reconnectCounter = 0

    /**
     * Requests carry their jsonrpc version and id, which are defaults of the request class.
     */
    private val requestJson = Json(engineJson) { encodeDefaults = true }

    /**
     * A request asks the adapter to connect without forcing a reconnect of a connection that is
     * already there.
     */
    override val requestHandler = MoonrakerWebsocketRequestHandler(
        transport = this,
        connect = { adapter.connect(reconnectIfConnected = false, cause = "request") },
        disconnect = RequestHandlerDisconnect(adapter),
        logTag = "$logTag/Requests",
        timeout = httpClientSettings.general.timeouts.requestTimeout,
        currentIOException = { currentException.value },
        url = { baseUrlRotator.activeUrl.value.url },
        debugLogging = httpClientSettings.general.logLevel != LogLevel.Production,
    )

    /**
     * Suspends while the websocket is open. Ends with an exception when the printer closes it.
     */
    override suspend fun connect(lightweight: Boolean) {
        // Reset to 0 at the start of each connect.
        messageCounter = 0
        baseUrlRotator.request { url ->
            httpClient().webSocket(
                request = {
                    urlFromPath(url, "websocket") {
                        // An https base URL gives wss and an http base URL gives ws, on the same
                        // host and path.
                        protocol = if (url.url.protocol.isSecure()) URLProtocol.WSS else URLProtocol.WS
                    }
                    apiKey?.let { header("X-Api-Key", it) }
                }
            ) {
                val readySignal = MutableStateFlow(false)
                // The receive loop is started first, so frames are already read before the session
                // is published.
                val receiving = launch(block = ReceiveResponsesCollector(this, this@MoonrakerWebsocketTransport, readySignal))
                // Waits for the first readySignal value that ReceiveResponsesIdentity accepts.
                readySignal.first(ReceiveResponsesIdentity())
                // From here on, repeatRequest writes to this websocket.
                sendLock.withLock { session = this }
                try {
                    // identify runs in its own coroutine, so the pending requests below do not
                    // wait for it.
                    launch { identify() }
                    // Requests left waiting from an earlier socket, or from no socket at all, are
                    // sent on this session.
                    requestHandler.repeatPendingRequests()
                    launch {
                        // The callback resets reconnectCounter, so the next failure again waits
                        // only 1 second.
                        eventHandler.initializeConnection(lightweight = lightweight) { reconnectCounter = 0 }
                    }
                    receiving.join()
                    // The receive loop ends when the socket closes. Throwing makes connect end
                    // with an exception instead of returning normally.
                    throw SuppressedIllegalStateException("Websocket closed by printer")
                } finally {
                    // The session is cleared on every exit, including cancellation, so no request
                    // is written to a closed socket.
                    sendLock.withLock { session = null }
                }
            }
        }
    }

    /**
     * Tells Moonraker who is connected; with an API key this also authorizes the connection.
     */
    private suspend fun identify() = requestHandler.sendRequest(
        request = MoonrakerRpcRequest(
            params = MoonrakerServerConnectionIdentifyParams(
                apiKey = apiKey,
                clientName = platform.appId,
                version = platform.appVersion,
                type = "mobile",
            ),
            method = "server.connection.identify",
        ),
        longTimeout = false,
    )

    /**
     * After a failure the printer is checked with a HEAD request and connected again, waiting
     * longer after each failure in a row. When nothing needs the connection, it is closed instead.
     */
    override fun handleException(throwable: Throwable) {
        // Every connection failure lands here before the reconnect steps run.
        Napier.w(tag = logTag, message = "Connection failed: ${throwable::class.simpleName}: ${throwable.message}")
        currentException.value = throwable
        // The value is read before the increment. The first failure in a row gets 0, which means a
        // 1 second delay.
        val counter = reconnectCounter++
        scope().launch {
            eventHandler.emitEvent(Event.Disconnected(exception = throwable, reconnectCounter = counter))
            ExceptionHandlerDisconnect(adapter)()
            // Delays are 1, 2, 3, 4 and 5 seconds, and stay at 5 seconds from the fifth failure in
            // a row on.
            delay((counter + 1).coerceAtMost(5).seconds)
            // A HEAD request through the rotator runs before the websocket is opened again.
            baseUrlRotator.request(ExceptionHandlerHeadCheck(this@MoonrakerWebsocketTransport))
            // reconnectIfConnected = true forces a new socket even if the adapter still counts one
            // as open.
            adapter.connect(reconnectIfConnected = true, cause = "reconnect-after-error")
        }
    }

    /**
     * A frame that fails to decode throws out of this function.
     */
    suspend fun parseResponse(text: String) {
        // Responses are emitted with their raw text, so callers can decode their "result" later.
        when (val message = engineJson.decodeFromString(MoonrakerIncomingMessageSerializer(), text)) {
            is MoonrakerUnparsedRpcResponse -> responses.emit(message to text)
            is MoonrakerNotifyStatus -> eventHandler.handleStatusUpdate(message)
            is MoonrakerNotifyGcodeResponse -> eventHandler.handleGcodeResponses(message.params.orEmpty())
            is MoonrakerNotifyServiceStateChange -> eventHandler.handleServiceStateChange(message.params.firstOrNull())
            is MoonrakerNotifyFileListChange -> eventHandler.emitEvent(Event.MessageReceived(Message.Event.UpdatedFiles))
            is MoonrakerNotifyHistoryChange -> eventHandler.emitEvent(Event.MessageReceived(Message.Event.PrintHistoryUpdated))
            is MoonrakerWebcamChange -> eventHandler.handleSettingsChanged()
            // Klipper restarted or stopped: the printer objects are read again from scratch
            is MoonrakerNotifyKlippyReady,
            is MoonrakerNotifyKlippyShutdown,
            is MoonrakerNotifyKlippyDisconnected -> adapter.connect(reconnectIfConnected = true, cause = "klippy-state-changed")
            is MoonrakerProcStateUpdate,
            MoonrakerIncomingMessage.Unknown -> Unit
        }
    }

    /**
     * Sends the request and suspends until the response with its id arrives. Without a websocket
     * the request is sent once one is open.
     */
    suspend fun sendRequest(request: MoonrakerRpcRequest<MoonrakerRpcParams>): Pair<MoonrakerUnparsedRpcResponse, String> = coroutineScope {
        // UNDISPATCHED subscribes to responses before the request is sent. Otherwise a fast
        // response could be emitted while no one collects it, and be lost.
        val response = async(start = CoroutineStart.UNDISPATCHED) { responses.first(SendRequestIdMatcher(request)) }
        try {
            // Without a session, this only logs. The await below then waits until a new session
            // repeats the request.
            repeatRequest(request)
            response.await()
        } finally {
            // Runs after a response, a failure or a cancellation, so sentOn never keeps finished
            // ids.
            sendLock.withLock { sentOn.remove(request.id) }
        }
    }

    /**
     * Sends the request on the open websocket, unless it was already sent on it.
     */
    suspend fun repeatRequest(request: MoonrakerRpcRequest<MoonrakerRpcParams>) = sendLock.withLock {
        // Not sent while disconnected. connect later repeats the pending requests once a socket is
        // open.
        val session = session ?: return@withLock Napier.d(tag = logTag, message = "Not connected, request ${request.id} is sent once connected")
        // Compared by identity: a request is written at most once to each session object.
        if (sentOn[request.id] === session) return@withLock
        session.send(Frame.Text(requestJson.encodeToString(MoonrakerRpcRequest.serializer(MoonrakerRpcParamsSerializer()), request)))
        // Recorded only after send returns, so a request whose send threw can be sent again.
        sentOn[request.id] = session
    }
}
