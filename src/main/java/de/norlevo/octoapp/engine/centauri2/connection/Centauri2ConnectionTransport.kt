/*
 * Connects to a Centauri 2 printer either directly over MQTT on the LAN or through an
 * OctoEverywhere websocket proxy that carries MQTT operations as JSON frames, hiding both behind
 * the Client abstraction. connect picks the path from the base URL, and runConnection then
 * registers, subscribes to the status and response topics, starts a ten-second PING keepalive and
 * blocks in the receive loop until the connection ends. Incoming messages go through onMessage,
 * which turns them into status updates and request responses delivered through the two callback
 * fields. sendRequest publishes id/method/params objects on the client-specific request topic. The
 * client field is shared by the connect path, sendRequest and destroy, so requests can only be
 * sent once a connect attempt has assigned it.
 */
package de.norlevo.octoapp.engine.centauri2.connection

import de.norlevo.octoapp.engine.centauri2.Centauri2EngineBuilder
import de.norlevo.octoapp.engine.centauri2.Constants
import de.norlevo.octoapp.engine.centauri2.dto.framework.Centauri2Request
import de.norlevo.octoapp.engine.centauri2.dto.framework.Centauri2Response
import de.norlevo.octoapp.engine.centauri2.dto.framework.Centauri2Status
import de.norlevo.octoapp.engine.framework.WebsocketWatchdog
import de.norlevo.octoapp.engine.framework.connection.PrinterConnectionTransport
import de.norlevo.octoapp.engine.framework.json.engineJson
import de.norlevo.octoapp.engine.framework.urlFromPath
import de.norlevo.octoapp.sharedcommon.ext.sharedIO
import de.norlevo.octoapp.sharedcommon.http.framework.UrlWithHeaders
import de.norlevo.octoapp.sharedcommon.url.isOctoEverywhereUrl
import io.github.aakira.napier.Napier
import io.ktor.client.HttpClient
import io.ktor.client.plugins.websocket.ClientWebSocketSession
import io.ktor.client.plugins.websocket.webSocket
import io.ktor.http.URLProtocol
import io.ktor.util.decodeBase64String
import io.ktor.util.encodeBase64
import io.ktor.utils.io.core.toByteArray
import io.ktor.websocket.Frame
import io.ktor.websocket.readText
import kotlin.random.Random
import kotlin.time.Clock
import kotlin.time.Duration.Companion.seconds
import kotlin.time.ExperimentalTime
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.consumeAsFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * MQTT/OctoEverywhere MQTT transport for Centauri 2 printers.
 */
@OptIn(ExperimentalTime::class)
class Centauri2ConnectionTransport(
    logTag: String,
    private val httpClient: () -> HttpClient,
    private val settings: Centauri2EngineBuilder.HttpClientSettings,
    private val onDisconnected: () -> Unit,
    private val onConnecting: () -> Unit,
    private val watchdog: WebsocketWatchdog,
    private val scope: () -> CoroutineScope,
) : PrinterConnectionTransport<Centauri2Request.Command, Centauri2Request, Centauri2Response, Centauri2Status> {

    /**
     * runConnection only uses these members, so the registration, keepalive and receive logic is
     * identical for both transports.
     */
    sealed class Client {
        abstract val clientId: String
        abstract suspend fun subscribe(topic: String)
        abstract suspend fun publish(topic: String, payload: String)
        /**
         * A null result means the message stream has ended; runConnection treats it as the
         * connection closing during registration.
         */
        abstract suspend fun readNextPublish(): MqttPublish?
        abstract suspend fun runReceiveLoop(
            onMessage: (MqttPublish) -> Unit,
            onDisconnected: () -> Unit,
        )
        abstract fun disconnect()

        class Mqtt(private val mqttClient: Centauri2MqttClient) : Client() {
            override val clientId: String get() = mqttClient.clientId
            override suspend fun subscribe(topic: String) = mqttClient.subscribe(topic)
            override suspend fun publish(topic: String, payload: String) = mqttClient.publish(topic, payload)
            override suspend fun readNextPublish(): MqttPublish? = mqttClient.readNextPublish()
            // Passes an empty callback as the first argument of run, with the disconnect and
            // message callbacks after it.
            override suspend fun runReceiveLoop(onMessage: (MqttPublish) -> Unit, onDisconnected: () -> Unit) = mqttClient.run({}, onDisconnected, onMessage)
            override fun disconnect() = mqttClient.disconnect()
        }

        class OctoEverywhereMqtt(
            private val websocketSession: ClientWebSocketSession,
            private val logTag: String,
        ) : Client() {
            /**
             * Four fixed characters, the last five hex digits of the epoch millis and three random
             * hex digits, cut to ten characters. For example, "0cli" + "a1b2c" + "07f" gives
             * "0clia1b2c07f", which becomes "0clia1b2c0", so only one random digit survives.
             */
            override val clientId: String = run {
                val ts = Clock.System.now().toEpochMilliseconds().toString(16).takeLast(5)
                val rand = Random.nextInt(0, 4095).toString(16).padStart(3, '0')
                "0cli$ts$rand".take(10)
            }
            /**
             * Unbounded, so trySend in the read loop only fails once the channel is closed.
             * Registration drains it through readNextPublish and runReceiveLoop consumes the rest,
             * so messages read during registration that are not the register response are lost.
             */
            private val publishChannel = Channel<MqttPublish>(Channel.UNLIMITED)
            /**
             * Volatile because disconnect and the receive loop's finally block may run on
             * different threads. It is set before anything is cancelled, so an intended shutdown
             * is not reported as a dropped connection.
             */
            @Volatile private var disconnectRequested = false
            private var readerJob: Job? = null

            /**
             * Only sends the frame; subscribe acknowledgements are ignored by the read loop, so
             * this does not wait for confirmation.
             */
            override suspend fun subscribe(topic: String) {
                sendJson {
                    put("Type", JsonPrimitive("subscribe"))
                    put("Topic", JsonPrimitive(topic))
                }
            }

            /**
             * The payload is sent as Base64 of its bytes, the same encoding the read loop decodes
             * for incoming on_message frames.
             */
            override suspend fun publish(topic: String, payload: String) {
                sendJson {
                    put("Type", JsonPrimitive("publish"))
                    put("Topic", JsonPrimitive(topic))
                    put("Payload", JsonPrimitive(payload.toByteArray().encodeBase64()))
                }
            }

            /**
             * Suspends until the read loop delivers a message, and returns null once
             * startReadLoop's finally block has closed the channel.
             */
            override suspend fun readNextPublish(): MqttPublish? = publishChannel.receiveCatching().getOrNull()

            /**
             * The for loop ends when the channel closes, whether or not the loop was cancelled,
             * and the finally block then reports a disconnect unless disconnect() set the flag
             * first.
             */
            override suspend fun runReceiveLoop(onMessage: (MqttPublish) -> Unit, onDisconnected: () -> Unit) {
                try {
                    for (msg in publishChannel) {
                        onMessage(msg)
                    }
                } finally {
                    if (!disconnectRequested) {
                        Napier.w("OE WebSocket disconnected", tag = logTag)
                        onDisconnected()
                    }
                }
            }

            /**
             * The flag is set first, then the reader is stopped, then the session is closed, so
             * the resulting channel close is not reported as a lost connection.
             */
            override fun disconnect() {
                disconnectRequested = true
                readerJob?.cancel()
                websocketSession.cancel("Disconnected")
            }

            /**
             * Must run before runConnection, because registration waits on messages that only this
             * job puts into publishChannel. It is launched on the passed scope rather than inside
             * the websocket block.
             */
            fun startReadLoop(scope: CoroutineScope) {
                readerJob = scope.launch {
                    try {
                        websocketSession.incoming.consumeAsFlow().collect { frame ->
                            if (frame is Frame.Text) {
                                // Non-text frames are skipped. A text frame that is not valid JSON
                                // throws out of collect, which ends the reader, and the finally
                                // block then closes the channel.
                                engineJson.decodeFromString<JsonObject>(frame.readText()).let { json ->
                                    Napier.d("<<< OE WS: $json", tag = logTag)
                                    // The let runs on a nullable content value, so a missing or
                                    // non-primitive Type reaches the null branch.
                                    json["Type"]?.jsonPrimitive?.content.let { type ->
                                        when (type) {
                                            "on_message" -> {
                                                val topic = json["Topic"]?.jsonPrimitive?.content
                                                // Payload is only decoded when a topic exists, so a
                                                // frame missing both fields logs only the missing
                                                // Topic.
                                                val payload = topic?.let { json["Payload"]?.jsonPrimitive?.content?.decodeBase64String() }
                                                when {
                                                    topic == null -> Napier.w("Received on_message without Topic", tag = logTag)
                                                    payload == null -> Napier.w("Received on_message without Payload", tag = logTag)
                                                    else -> publishChannel.trySend(
                                                        MqttPublish(topic, payload, Clock.System.now().toEpochMilliseconds()),
                                                    )
                                                }
                                            }

                                            "publish_ack", "on_subscribe", "subscribe_ack", "on_unsubscribe", "unsubscribe_ack" -> {}

                                            null -> Napier.w("Received OE message without Type", tag = logTag)
                                            else -> Napier.w("Unknown OE message type: $type", tag = logTag)
                                        }
                                    }
                                }
                            }
                        }
                    } finally {
                        // Closing the channel makes readNextPublish return null and ends the for
                        // loop in runReceiveLoop, which turns a dropped websocket into
                        // onDisconnected.
                        publishChannel.close()
                    }
                }
            }

            /**
             * Suspends on the outgoing channel; any failure to send propagates to the caller, such
             * as the keepalive loop.
             */
            private suspend fun sendJson(block: JsonObjectBuilder.() -> Unit) {
                engineJson.encodeToString(JsonObject.serializer(), buildJsonObject(block)).let {
                    Napier.v(tag = logTag) { ">>> OE WS: $it" }
                    websocketSession.outgoing.send(Frame.Text(it))
                }
            }
        }
    }

    /**
     * Shadows the constructor parameter with a suffixed tag.
     */
    private val logTag = "$logTag/Transport"
    /**
     * Assigned by connectLan or connectOctoEverywhere before registration starts, read by
     * sendRequest and cleared only by destroy.
     */
    private var client: Client? = null
    override var requestResponseCallback: (Centauri2Response) -> Unit = {}
    override var statusUpdateCallback: (Centauri2Status) -> Unit = {}

    /**
     * The rotator supplies the base URL for the attempt. The watchdog is notified before either
     * path starts, while onConnecting is called only for the LAN path.
     */
    override suspend fun connect(connectionReady: () -> Unit) = withContext(Dispatchers.sharedIO) {
        settings.baseUrlRotator.request { baseUrl ->
            watchdog.notifyConnectionStarted(scope())
            if (baseUrl.url.isOctoEverywhereUrl()) {
                connectOctoEverywhere(baseUrl, connectionReady)
            } else {
                onConnecting()
                connectLan(baseUrl, connectionReady)
            }
        }
    }

    private suspend fun connectLan(url: UrlWithHeaders, connectionReady: () -> Unit) {
        val host = url.url.host
        val port = url.url.specifiedPort.takeIf { it > 0 } ?: Constants.Centauri2MqttPort
        // A blank access code is replaced by a fixed default password below.
        val accessCode = settings.accessCode.takeIf { it.isNotBlank() }
        Napier.i("Connecting to MQTT at $host:$port", tag = logTag)
        // Both timeouts come from the general settings as Durations and are passed in whole
        // milliseconds truncated to Int.
        val mqttClient = createCentauri2MqttClient(
            address = host,
            webUrl = url.url,
            port = port,
            password = accessCode ?: "123456",
            connectTimeoutMs = settings.general.timeouts.connectionTimeout.inWholeMilliseconds.toInt(),
            connackTimeoutMs = settings.general.timeouts.requestTimeout.inWholeMilliseconds.toInt(),
        )
        val centauriClient = Client.Mqtt(mqttClient)
        client = centauriClient
        runConnection(centauriClient, connectionReady)
    }

    private suspend fun connectOctoEverywhere(url: UrlWithHeaders, connectionReady: () -> Unit) {
        Napier.i("==> Connecting to ${url.url} via OctoEverywhere MQTT proxy", tag = logTag)
        // The session only lives while this block runs, so when runConnection returns, the
        // websocket is closed.
        httpClient().webSocket(request = {
            urlFromPath(url, "octoeverywhere-command-api", "proxy", "mqtt") {
                protocol = URLProtocol.WSS
            }
        }) {
            Napier.i("<== Connected via OctoEverywhere MQTT proxy to ${url.url}", tag = logTag)
            // The session passed here is the block's receiver.
            val oeClient = Client.OctoEverywhereMqtt(this, "$logTag/OE")
            client = oeClient
            oeClient.startReadLoop(scope())
            runConnection(oeClient, connectionReady)
        }
    }

    /**
     * requestId is 16 random hex digits followed by the current epoch millis in hex, giving a
     * register response topic unique to this attempt.
     */
    private suspend fun runConnection(client: Client, connectionReady: () -> Unit) {
        val serialNumber = settings.serialNumber
        val requestId = buildString {
            repeat(16) { append(Random.nextInt(0, 16).toString(16)) }
        } + Clock.System.now().toEpochMilliseconds().toString(16)

        // Step 1: Subscribe to register response topic
        val registerResponseTopic = "elegoo/$serialNumber/$requestId/register_response"
        // The response topic is subscribed before the register message is published, so a fast
        // reply is not missed.
        val registerTopic = "elegoo/$serialNumber/api_register"
        Napier.i("Registering clientId=${client.clientId} requestId=$requestId", tag = logTag)
        client.subscribe(registerResponseTopic)

        // Step 2: Publish registration
        val registerRequest = buildJsonObject {
            put("client_id", JsonPrimitive(client.clientId))
            put("request_id", JsonPrimitive(requestId))
        }
        client.publish(registerTopic, engineJson.encodeToString(JsonObject.serializer(), registerRequest))

        // Step 3: Wait for a successful registration response
        withTimeout(3.seconds) {
            // Messages on other topics are discarded, and a response that does not report success
            // keeps the loop waiting. If no successful response arrives within three seconds,
            // withTimeout throws and connect fails.
            while (true) {
                val msg = client.readNextPublish() ?: throw IllegalStateException("Connection closed during registration")
                if (msg.topic == registerResponseTopic) {
                    val response = engineJson.decodeFromString<JsonObject>(msg.payload)
                    val error = response["error"]?.jsonPrimitive?.content
                    Napier.i("Registration response: error=$error", tag = logTag)
                    // Success is either an error field of "ok" or "0" or an integer code of 0. For
                    // example, {"error":"ok"} and {"code":0} both pass, while {"error":"busy"}
                    // keeps waiting.
                    if (error == "ok" || error == "0" || response["code"]?.jsonPrimitive?.intOrNull == 0) {
                        break
                    }
                }
            }
        }

        Napier.i("Registration successful", tag = logTag)

        // Step 4: Subscribe to status and response topics
        val statusTopic = "elegoo/$serialNumber/api_status"
        // Uses the same clientId-based path as the request topic in sendRequest and the keepalive,
        // so replies to this client's requests arrive here.
        val responseTopic = "elegoo/$serialNumber/${client.clientId}/api_response"
        client.subscribe(statusTopic)
        client.subscribe(responseTopic)

        // The watchdog is told the connection is established only after registration and both
        // subscriptions succeed; each relevant message below then notifies it again.
        watchdog.notifyConnectionEstablished(scope(), 15.seconds)
        connectionReady()

        // Step 5: Start keepalive
        scope().launch {
            // Launched on the external scope, so it is not tied to runConnection. It stops only
            // when publish throws or the scope is cancelled, and that exception, including
            // cancellation, is swallowed.
            val requestTopic = "elegoo/$serialNumber/${client.clientId}/api_request"
            val pingPayload = "{\"type\":\"PING\"}"
            try {
                // The first PING goes out ten seconds after the connection is ready, then one
                // every ten seconds.
                delay(10.seconds)
                while (true) {
                    Napier.v(tag = logTag) { ">>> PING" }
                    client.publish(requestTopic, pingPayload)
                    delay(10.seconds)
                }
            } catch (_: Exception) {
            }
        }

        // Step 6: Receive loop
        client.runReceiveLoop(
            onMessage = { msg ->
                if (msg.topic == statusTopic || msg.topic == responseTopic) {
                    // Only messages on the status and response topics feed the watchdog and
                    // onMessage; anything else is ignored.
                    watchdog.notifyMessageReceived()
                    onMessage(msg)
                }
            },
            onDisconnected = {
                Napier.w("MQTT disconnected", tag = logTag)
                onDisconnected()
            },
        )
    }

    /**
     * Messages without an integer method are dropped silently. Parse errors are logged and
     * swallowed, so one bad payload does not end the receive loop.
     */
    private fun onMessage(msg: MqttPublish) {
        try {
            val parsed = engineJson.decodeFromString<JsonObject>(msg.payload)
            val method = parsed["method"]?.jsonPrimitive?.intOrNull ?: return
            val command = Centauri2Request.Command.fromValue(method)?.name ?: "Unknown($method)"
            val id = parsed["id"]?.jsonPrimitive?.intOrNull?.toString()
            val result = parsed["result"]?.jsonObject
            Napier.d("<<< $command id=$id payload=${msg.payload}", tag = logTag)
            when (method) {
                // A pushed message with a result but no id only updates the status, and a reply
                // with both id and result also completes the pending request.
                Centauri2Request.Command.GetAttributes.value,
                Centauri2Request.Command.OnPrinterAttributes.value -> {
                    result?.let { statusUpdateCallback(Centauri2Status(attributes = engineJson.decodeFromJsonElement<Centauri2Status.Attributes>(it))) }
                    if (id != null && result != null) {
                        requestResponseCallback(Centauri2Response(requestId = id, exception = null, raw = engineJson.encodeToString(JsonObject.serializer(), result)))
                    }
                }

                Centauri2Request.Command.GetStatus.value, Centauri2Request.Command.OnPrinterStatus.value -> {
                    // Same rule as the attributes branch, decoding the result as a runtime state
                    // instead.
                    result?.let { engineJson.decodeFromJsonElement<Centauri2Status.RuntimeState>(it) }?.let { statusUpdateCallback(Centauri2Status(runtimeState = it)) }
                    if (id != null && result != null) {
                        requestResponseCallback(Centauri2Response(requestId = id, exception = null, raw = engineJson.encodeToString(JsonObject.serializer(), result)))
                    }
                }

                else -> id?.let {
                    // Every other message with an id becomes a response. A non-zero code, e.g. 5,
                    // becomes Exception("Request failed with code 5"); code 0 or none gives no
                    // exception, and a missing result yields "{}" as raw.
                    requestResponseCallback(Centauri2Response(requestId = it, exception = parsed["code"]?.jsonPrimitive?.intOrNull?.takeIf { code -> code != 0 }?.let { code -> Exception("Request failed with code $code") }, raw = result?.let { r -> engineJson.encodeToString(JsonObject.serializer(), r) } ?: "{}"))
                }
            }
        } catch (e: Exception) {
            Napier.e("Failed to parse message: ${msg.payload.take(200)}", e, logTag)
        }
    }

    override suspend fun sendRequest(request: Centauri2Request) {
        val serialNumber = settings.serialNumber
        // Throws IllegalArgumentException before any connect attempt has assigned a client or
        // after destroy.
        val c = requireNotNull(client) { "Connection not ready" }
        val topic = "elegoo/$serialNumber/${c.clientId}/api_request"
        val payload = buildJsonObject {
            // The id is sent as an integer, matching the integer id that onMessage parses back to
            // route the reply.
            put("id", JsonPrimitive(request.id.toInt()))
            put("method", JsonPrimitive(request.method.value))
            // The params key is left out entirely when there are no parameters.
            if (request.params.isNotEmpty()) {
                put("params", JsonObject(request.params))
            }
        }
        val json = engineJson.encodeToString(JsonObject.serializer(), payload)
        Napier.d(">>> ${request.method.name} id=${request.id} payload=$json", tag = logTag)
        c.publish(topic, json)
    }

    /**
     * After this, sendRequest fails until a new connection assigns a client; for the
     * OctoEverywhere client, the disconnect flag keeps this from triggering onDisconnected.
     */
    override fun destroy() {
        Napier.i("Transport destroyed", tag = logTag)
        client?.disconnect()
        client = null
    }
}
