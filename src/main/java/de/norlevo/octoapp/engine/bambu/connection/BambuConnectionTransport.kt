/*
 * Connects to a Bambu printer over MQTT, either directly or through an OctoEverywhere websocket
 * proxy that wraps MQTT operations in JSON envelopes. connect picks the route from the URL the
 * rotator hands out and stores a Client, which hides the difference between the two routes. Both
 * routes feed raw publishes into onMessage. onMessage splits each report into status pushes and
 * request responses and hands them to the two callbacks. sendRequest needs a stored client, so it
 * can only succeed after connect has created one, and destroy tears that client down.
 */
package de.norlevo.octoapp.engine.bambu.connection

import de.norlevo.octoapp.engine.bambu.BambuEngineBuilder
import de.norlevo.octoapp.engine.bambu.dto.framework.BambuRequest
import de.norlevo.octoapp.engine.bambu.dto.framework.BambuResponse
import de.norlevo.octoapp.engine.bambu.dto.framework.BambuStatus
import de.norlevo.octoapp.engine.bambu.exceptions.BambuDevModeRequiredException
import de.norlevo.octoapp.engine.exceptions.InvalidApiKeyException
import de.norlevo.octoapp.engine.framework.WebsocketWatchdog
import de.norlevo.octoapp.engine.framework.connection.PrinterConnectionTransport
import de.norlevo.octoapp.engine.framework.json.engineJson
import de.norlevo.octoapp.engine.framework.urlFromPath
import de.norlevo.octoapp.sharedcommon.exceptions.NetworkException
import de.norlevo.octoapp.sharedcommon.ext.sharedIO
import de.norlevo.octoapp.sharedcommon.http.framework.UrlWithHeaders
import de.norlevo.octoapp.sharedcommon.url.isOctoEverywhereUrl
import de.norlevo.octoapp.sharedcommon.utils.getString
import io.github.aakira.napier.Napier
import io.ktor.client.HttpClient
import io.ktor.client.plugins.websocket.ClientWebSocketSession
import io.ktor.client.plugins.websocket.webSocket
import io.ktor.http.URLProtocol
import io.ktor.util.decodeBase64String
import io.ktor.util.encodeBase64
import io.ktor.websocket.Frame
import io.ktor.websocket.WebSocketSession
import io.ktor.websocket.readText
import kotlin.time.Clock
import kotlin.time.Duration.Companion.seconds
import kotlin.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.consumeAsFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * httpClient and scope are lambdas, so a fresh HttpClient or CoroutineScope is fetched at each use
 * rather than captured once at construction.
 */
internal class BambuConnectionTransport(
    logTag: String,
    private val httpClient: () -> HttpClient,
    private val settings: BambuEngineBuilder.HttpClientSettings,
    private val onDisconnected: () -> Unit,
    private val watchdog: WebsocketWatchdog,
    private val scope: () -> CoroutineScope,
) : PrinterConnectionTransport<String, BambuRequest, BambuResponse, BambuStatus> {

    private val logTag = "$logTag/Transport"
    /**
     * Holds null until one of the connect routes has built its client; sendRequest and destroy
     * both depend on it.
     */
    private var client: Client? = null
    /**
     * Set only on the direct MQTT route; onMessage cancels it on the first message, and the
     * disconnect handler cancels it too.
     */
    private var firstMessageJob: Job? = null
    override var requestResponseCallback: (BambuResponse) -> Unit = {}
    override var statusUpdateCallback: (BambuStatus) -> Unit = {}
    private val noMessageTimeout = 10.seconds
    /**
     * Both topics are derived from the printer serial, so reports and requests of other devices on
     * the same broker are never addressed.
     */
    private val reportTopic = "device/${settings.serialNumber}/report"
    private val requestTopic = "device/${settings.serialNumber}/request"

    /**
     * The block passed to the rotator receives the URL to try; failures inside it propagate
     * through request.
     */
    override suspend fun connect(connectionReady: () -> Unit) = withContext(Dispatchers.sharedIO) {
        settings.baseUrlRotator.request { url ->
            val c = {
                scope().let {
                    watchdog.notifyConnectionEstablished(it, 15.seconds)
                    connectionReady()
                }
            }

            // The watchdog is told a connection attempt has begun before any network work, so a
            // hang during connecting is also covered.
            watchdog.notifyConnectionStarted(scope())
            // OctoEverywhere URLs cannot speak MQTT directly, so they go through the websocket
            // proxy instead.
            if (url.url.isOctoEverywhereUrl()) {
                connectOctoEverywhereMqttProxy(url, c)
            } else {
                connectMqtt(url, c)
            }
        }
    }

    /**
     * Readiness here is signalled by the MQTT client's onConnected callback, not by reaching the
     * end of setup.
     */
    private suspend fun connectMqtt(url: UrlWithHeaders, connectionReady: () -> Unit) {
        val urlStr = url.url
        Napier.i("==> Connecting to $urlStr via MQTT", tag = logTag)

        val client = BambuMqttClient(
            url = url,
            settings = settings,
            onConnected = {
                connectionReady()
                onConnected()
            },
            onDisconnected = {
                firstMessageJob?.cancel()
                onDisconnected()
            },
            onMessage = ::onMessage,
        )

        Napier.i("<== Connected via MQTT to $urlStr", tag = logTag)
        this.client = Client.Mqtt(client = client)
        // Only the report topic is subscribed; responses to requests also arrive on it and are
        // told apart in onMessage by the command field.
        client.subscribe(reportTopic, false)

        // Fail if no message arrives shortly after subscribing
        firstMessageJob = scope().launch {
            delay(10.seconds)
            throw InvalidApiKeyException(url.url)
        }

        client.run()
    }

    /**
     * Unlike the direct route, this path starts no first-message timer. connectionReady fires
     * right after the subscribe frame is queued.
     */
    private suspend fun connectOctoEverywhereMqttProxy(url: UrlWithHeaders, connectionReady: () -> Unit) {
        Napier.i("==> Connecting to ${url.url} via OctoEverywhere MQTT proxy", tag = logTag)

        httpClient().webSocket(request = {
            urlFromPath(url, "octoeverywhere-command-api", "proxy", "mqtt") {
                protocol = URLProtocol.WSS
            }
        }) {
            Napier.i("<== Connected via OctoEverywhere MQTT proxy to ${url.url}", tag = logTag)
            val client = Client.OctoEverywhereMqtt(
                websocketSession = this,
                logTag = "$logTag/OE",
                reportTopic = reportTopic
            )
            // Stored before the subscribe so sendRequest can publish as soon as connectionReady
            // has been called.
            this@BambuConnectionTransport.client = client

            client.subscribeToReports()
            connectionReady()
            // Suspends while frames are collected; when the incoming channel ends the webSocket
            // block returns and the session closes.
            client.receiveMessages(onMessage = this@BambuConnectionTransport::onMessage)
        }
    }

    private fun onConnected() {
        Napier.i("MQTT connack received", tag = logTag)
    }

    /**
     * Called from both routes. Any message at all, even one on a wrong topic, counts as proof that
     * the connection works.
     */
    private fun onMessage(mqttPublish: MqttPublish) {
        firstMessageJob?.cancel("Message received")
        firstMessageJob = null

        if (mqttPublish.topic != reportTopic) {
            Napier.w("Received message on unknown topic ${mqttPublish.topic}", tag = logTag)
            return
        }

        val payload = mqttPublish.payload
        if (payload == null) {
            Napier.w("Received message with no payload", tag = logTag)
            return
        }

        // The payload must be a JSON object; a parse failure here throws out of onMessage because
        // it sits before the per-key try.
        val content = engineJson.decodeFromString(JsonObject.serializer(), payload)
        // Each top-level key, such as "print", is handled on its own. An exception in one key is
        // logged and does not stop the others.
        content.keys.forEach { key ->
            try {
                watchdog.notifyMessageReceived()
                val obj = content[key]?.jsonObject
                if (obj == null) {
                    Napier.w("Received message with no object", tag = logTag)
                    return@forEach
                }

                Napier.d("Received message with key $key: $obj", tag = logTag)
                // Items without sequence_id are dropped, because a response cannot be matched to
                // its request without it.
                val sequenceId = obj["sequence_id"]?.jsonPrimitive?.content
                if (sequenceId == null) {
                    Napier.w("Received item without sequence id", tag = logTag)
                    return@forEach
                }

                val command = obj["command"]?.jsonPrimitive?.content
                // Only the print/push_status pair is a status report. serverTime comes from the
                // publish timestamp, which the proxy route fills from the local clock.
                if (key == "print" && command == "push_status") {
                    statusUpdateCallback(
                        engineJson.decodeFromJsonElement(BambuStatus.serializer(), obj)
                            .copy(serverTime = Instant.fromEpochMilliseconds(mqttPublish.timestamp))
                    )
                } else {
                    // A missing result yields a null error, so the response counts as success. The
                    // result is compared case-insensitively, so "SUCCESS" also passes.
                    val err = obj["result"]?.jsonPrimitive?.content?.lowercase()?.let { result ->
                        if (result != "success") {
                            val message = (obj["error"] ?: obj["reason"])?.jsonPrimitive?.content
                            // This exact text means the printer refused an unsigned command, which
                            // is reported as a developer-mode requirement. Example: result
                            // "failed" with reason "MQTT message verify failed" yields
                            // BambuDevModeRequiredException.
                            if (message?.lowercase() == "mqtt message verify failed") {
                                BambuDevModeRequiredException(
                                    webUrl = settings.baseUrlRotator.activeUrl.value.url
                                )
                            } else {
                                // The error field is preferred over reason. If neither exists the
                                // user sees the generic string and the original message carries
                                // the whole object.
                                NetworkException(
                                    userMessage = message ?: getString("error___general_network_exception"),
                                    url = settings.baseUrlRotator.activeUrl.value.url,
                                    cause = null,
                                    originalMessage = message ?: "Unknown error: $obj"
                                )
                            }
                        } else {
                            null
                        }
                    }

                    requestResponseCallback(
                        BambuResponse(
                            requestId = sequenceId,
                            exception = err,
                            raw = engineJson.encodeToString(JsonObject.serializer(), obj)
                        )
                    )
                }
            } catch (e: Exception) {
                Napier.e("Exception in onMessage for key $key", e, logTag)
            }
        }
    }

    private fun onDisconnected() {
        Napier.w("MQTT disconnected", tag = logTag)
        onDisconnected.invoke()
    }

    override suspend fun sendRequest(request: BambuRequest) {
        // The method must hold at least one dot: "print.pause" gives general "print" and command
        // "pause". Any parts after the second are ignored, and a method without a dot throws on
        // destructuring.
        val (general, method) = request.method.split(".")
        Napier.v("Sent: ${request.method} (${request.id})", tag = logTag)
        (client ?: throw IllegalArgumentException("Connection not ready")).publish(
            topic = requestTopic,
            payload = buildJsonObject {
                put(general, buildJsonObject {
                    put("sequence_id", request.id)
                    put("command", method)
                    // Params are written after sequence_id and command, so a param with either key
                    // overwrites it.
                    request.params.forEach { (key, element) ->
                        put(key, element)
                    }
                })
            }
        )
    }

    override fun destroy() {
        Napier.i("Transport destroyed", tag = logTag)
        // Does nothing if no connection was ever established.
        client?.disconnect()
    }

    private sealed class Client {
        abstract suspend fun publish(topic: String, payload: JsonObject)
        abstract fun disconnect()

        data class Mqtt(
            val client: MQTTClient
        ) : Client() {
            override suspend fun publish(topic: String, payload: JsonObject) {
                // The payload is sent as a JSON string on the given topic.
                client.publish(topic, engineJson.encodeToString(JsonObject.serializer(), payload))
            }

            override fun disconnect() {
                client.disconnect()
            }
        }

        data class OctoEverywhereMqtt(
            val websocketSession: ClientWebSocketSession,
            private val logTag: String,
            private val reportTopic: String,
        ) : Client() {
            override suspend fun publish(topic: String, payload: JsonObject) {
                // The proxy expects a Type/Topic/Payload envelope, with the MQTT payload carried
                // as base64 of the UTF-8 JSON text.
                websocketSession.send {
                    put("Type", "publish")
                    put("Topic", topic)
                    put("Payload", engineJson.encodeToString(JsonObject.serializer(), payload).encodeToByteArray().encodeBase64())
                }
            }

            suspend fun subscribeToReports() = websocketSession.send {
                put("Type", "subscribe")
                put("Topic", reportTopic)
            }

            suspend fun receiveMessages(onMessage: (MqttPublish) -> Unit) {
                // consumeAsFlow takes ownership of the incoming channel, so this can be collected
                // only once per session. Non-text frames are skipped.
                websocketSession.incoming.consumeAsFlow().collect { frame ->
                    when (frame) {
                        is Frame.Text -> {
                            val text = frame.readText()
                            val json = engineJson.decodeFromString(JsonObject.serializer(), text)
                            Napier.d("Received: $json", tag = logTag)

                            val type = json["Type"]?.jsonPrimitive?.content
                            if (type == null) {
                                Napier.w("Received message with no type", tag = logTag)
                                return@collect
                            }

                            when (type) {
                                "publish_ack", "on_subscribe", "subscribe_ack", "on_unsubscribe", "unsubscribe_ack" -> Unit
                                "on_message" -> {
                                    val content = json["Payload"]?.jsonPrimitive?.content?.decodeBase64String()
                                    if (content == null) {
                                        Napier.w("Received on_message with no payload", tag = logTag)
                                        return@collect
                                    }

                                    onMessage(
                                        MqttPublish(
                                            topic = reportTopic,
                                            payload = content,
                                            timestamp = Clock.System.now().toEpochMilliseconds(),
                                        )
                                    )
                                }

                                else -> Napier.w("Received unknown message type $type", tag = logTag)
                            }
                        }

                        else -> Unit
                    }
                }
            }

            override fun disconnect() {
                // Cancelling the session ends the incoming flow, which lets receiveMessages and
                // the webSocket block return.
                websocketSession.cancel("Disconnected")
            }

            /**
             * Every proxy frame is a single JSON text frame, and each one is logged at info level
             * before it is queued on outgoing.
             */
            private suspend fun WebSocketSession.send(json: JsonObjectBuilder.() -> Unit) {
                val message = buildJsonObject {
                    json()
                }

                val str = engineJson.encodeToString(JsonObject.serializer(), message)
                Napier.i("Sending: $str", tag = logTag)
                outgoing.send(Frame.Text(str))
            }
        }
    }
}
