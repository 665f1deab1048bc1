/*
 * Keeps a websocket session to a Centauri printer, turning queued requests into JSON frames and
 * incoming JSON frames into response and status callbacks. connect picks a base URL through the
 * rotator and opens the socket. It starts a sender coroutine that collects the shared request
 * flow, then signals readiness and the watchdog, then stays in the receive loop until the socket
 * ends. When that loop ends it cancels the sender. sendRequest only emits into that flow, so a
 * request leaves only while a sender is collecting. mainboardId is shared state: the receiver
 * overwrites it from incoming messages, and the sender and topic getters read it.
 */
package de.norlevo.octoapp.engine.centauri.connection

import de.norlevo.octoapp.engine.centauri.CentauriEngineBuilder
import de.norlevo.octoapp.engine.centauri.dto.framework.CentauriRequest
import de.norlevo.octoapp.engine.centauri.dto.framework.CentauriResponse
import de.norlevo.octoapp.engine.centauri.dto.framework.CentauriStatus
import de.norlevo.octoapp.engine.framework.WebsocketWatchdog
import de.norlevo.octoapp.engine.framework.connection.PrinterConnectionTransport
import de.norlevo.octoapp.engine.framework.json.engineJson
import de.norlevo.octoapp.engine.framework.urlFromPath
import de.norlevo.octoapp.sharedcommon.ext.sharedIO
import io.github.aakira.napier.Napier
import io.ktor.client.HttpClient
import io.ktor.client.plugins.websocket.webSocket
import io.ktor.http.URLProtocol
import io.ktor.websocket.Frame
import io.ktor.websocket.WebSocketSession
import io.ktor.websocket.readText
import java.util.UUID
import kotlin.time.Duration.Companion.seconds
import kotlin.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.consumeAsFlow
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

class CentauriConnectionTransport(
    logTag: String,
    private val httpClient: () -> HttpClient,
    private val settings: CentauriEngineBuilder.HttpClientSettings,
    private val onDisconnected: () -> Unit,
    val watchdog: WebsocketWatchdog,
    val scope: () -> CoroutineScope,
    val requestStatus: suspend () -> Unit,
) : PrinterConnectionTransport<CentauriRequest.Command, CentauriRequest, CentauriResponse, CentauriStatus> {

    /**
     * Passed to the watchdog together with requestStatus once the socket is established.
     */
    private val noMessageTimeout = 10.seconds
    val logTag = "$logTag/Transport"
    private var firstMessageJob: Job? = null
    /**
     * Starts empty and is replaced by the MainboardID of received messages. The topic getters read
     * it on every access, so they follow each update.
     */
    var mainboardId = ""
    private val reportTopic get() = "device/$mainboardId/report"
    internal val requestTopic get() = "device/$mainboardId/request"
    /**
     * Created with no replay and no buffer, so emit waits until every active collector has taken
     * the value. With no collector, the value is lost.
     */
    private val requests = MutableSharedFlow<CentauriRequest>()

    /**
     * Suspends for the whole life of the socket and returns only after receiveMessages ends or
     * throws.
     */
    override suspend fun connect(connectionReady: () -> Unit) = withContext(Dispatchers.sharedIO) {
        Napier.d(tag = logTag, message = "Connecting websocket")
        settings.baseUrlRotator.request { headers ->
            // Notify watchdog before opening the socket
            watchdog.notifyConnectionStarted(scope())
            Napier.i(tag = logTag, message = "Watchdog started")

            httpClient().webSocket(
                request = {
                    urlFromPath(headers, "websocket") {
                        // Follows the base URL's scheme: https becomes wss, and any other protocol
                        // becomes ws.
                        protocol = when (headers.url.protocol) {
                            URLProtocol.HTTPS -> URLProtocol.WSS
                            else -> URLProtocol.WS
                        }
                    }
                },
            ) {
                Napier.i(tag = logTag, message = "Websocket connected using $headers")
                // Keep sending async... The sender collects before the connection is ready, as
                // requests emitted while nobody collects are dropped
                val senderJob = sendMessagesAsync(this)
                Napier.d(tag = logTag, message = "Started sending messages async")

                connectionReady()
                Napier.d(tag = logTag, message = "Notified connection ready")

                // Tell watchdog we are fully connected
                watchdog.notifyConnectionEstablished(scope(), noMessageTimeout, requestStatus)
                Napier.d(tag = logTag, message = "Notified connection established")

                // Start receiving messages
                try {
                    receiveMessages(this)
                } finally {
                    // Runs even when receiving throws, for example on a message without a topic.
                    // This keeps the old sender from collecting requests and writing to a finished
                    // session.
                    senderJob.cancel()
                }
            }
        }
    }

    /**
     * UNDISPATCHED runs the coroutine in place until collect suspends. The subscription therefore
     * exists by the time launch returns.
     */
    fun sendMessagesAsync(session: WebSocketSession) = scope().launch(start = CoroutineStart.UNDISPATCHED) {
        requests.collect { request ->
            Napier.d(tag = logTag, message = "Sending: $request")
            // The outer Id is a fresh UUID for each frame. The request's own id goes inside as
            // RequestID, and mainboardId is read at send time.
            val data = buildJsonObject {
                put("Id", UUID.randomUUID().toString())
                put("Topic", requestTopic)
                put("Data", buildJsonObject {
                    put("Cmd", request.method.cmdValue)
                    put("RequestID", request.id)
                    put("MainboardID", mainboardId)
                    put("TimeStamp", request.timestamp)
                    put("From", 0)
                    put("Data", JsonObject(request.params))
                })
            }

            val text = engineJson.encodeToString(JsonObject.serializer(), data)
            Napier.d(tag = logTag, message = "Sent: $text")
            session.outgoing.send(Frame.Text(text))
        }
    }

    suspend fun receiveMessages(session: WebSocketSession) {
        session.incoming.consumeAsFlow().collect { frame ->
            Napier.d(tag = logTag, message = "Frame received: ${frame::class.simpleName}")
            // Non-text frames are logged and skipped, and they do not count as traffic for the
            // watchdog.
            if (frame is Frame.Text) {
                watchdog.notifyMessageReceived()
                val text = frame.readText()
                val data = engineJson.decodeFromString(JsonObject.serializer(), text)
                Napier.d(tag = logTag, message = "Received: $data")
                // A message without a Topic throws. This ends receiveMessages and with it the
                // connection in connect.
                val topic = data["Topic"]?.jsonPrimitive?.content ?: error("Received message without topic: $data")
                // TimeStamp is read as epoch seconds, so 1700000000 becomes an Instant. An absent
                // or non-numeric value gives null.
                val timestamp = data["TimeStamp"]?.jsonPrimitive?.longOrNull?.let { Instant.fromEpochSeconds(it) }
                // Update main board ID
                mainboardId = data["Data"]?.jsonObject?.get("MainboardID")?.jsonPrimitive?.content ?: mainboardId

                // Topics are matched by prefix. Any topic matching none of the three branches is
                // dropped without a log.
                when {
                    topic.startsWith("sdcp/response") -> {
                        // Without a RequestID, the response is still delivered, with id "none" and
                        // an IllegalStateException attached, instead of throwing and breaking the
                        // loop.
                        val (requestId, error) = data["Data"]?.jsonObject?.get("RequestID")?.jsonPrimitive?.content?.let { it to null }
                            ?: "none" to IllegalStateException("Received response without request id")
                        // When the inner Data is missing, the callback receives the text "{}".
                        val responseData = data["Data"]?.jsonObject?.get("Data") ?: JsonObject(emptyMap())
                        val responseText = engineJson.encodeToString(JsonElement.serializer(), responseData)
                        requestResponseCallback.invoke(CentauriResponse(requestId, error, responseText, timestamp))
                    }

                    topic.startsWith("sdcp/status") -> {
                        // Status is taken from the message's top level, not from Data. It is
                        // turned back into text and then decoded into the typed Status.
                        val statusData = engineJson.encodeToString(JsonElement.serializer().nullable, data["Status"])
                        val status = engineJson.decodeFromString(CentauriStatus.Status.serializer(), statusData)
                        statusUpdateCallback.invoke(CentauriStatus(status = status, timestamp = timestamp))
                    }

                    topic.startsWith("sdcp/attributes") -> {
                        val attributesData = engineJson.encodeToString(JsonElement.serializer().nullable, data["Attributes"])
                        val attributes = engineJson.decodeFromString(CentauriStatus.Attributes.serializer(), attributesData)
                        // Each CentauriStatus built here carries either status or attributes,
                        // never both, depending on the topic.
                        statusUpdateCallback.invoke(CentauriStatus(attributes = attributes, timestamp = timestamp))
                    }
                }
            } else {
                Napier.w(tag = logTag, message = "Ignoring frame: $frame")
            }
        }
    }

    private fun onConnected() {
        Napier.i(tag = logTag, message = "Elegoo connected")
    }

    private fun onDisconnected() {
        Napier.w(tag = logTag, message = "Elegoo disconnected")
        onDisconnected.invoke()
    }

    /**
     * Suspends until the running sender takes the request. If no session is collecting, the
     * request is discarded.
     */
    override suspend fun sendRequest(request: CentauriRequest) {
        requests.emit(request)
    }

    /**
     * Both callbacks default to no-ops and are invoked on the receiving coroutine, one message at
     * a time.
     */
    override var requestResponseCallback: (CentauriResponse) -> Unit = {}
    override var statusUpdateCallback: (CentauriStatus) -> Unit = {}

    /**
     * Only logs. The socket closes when the receive loop in connect ends.
     */
    override fun destroy() {
        Napier.i(tag = logTag, message = "Transport destroyed")
    }
}
