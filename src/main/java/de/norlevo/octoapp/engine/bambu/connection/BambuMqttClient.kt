package de.norlevo.octoapp.engine.bambu.connection

import de.norlevo.octoapp.engine.bambu.BambuEngineBuilder
import de.norlevo.octoapp.sharedcommon.Constants
import de.norlevo.octoapp.sharedcommon.http.framework.toUrl
import de.norlevo.octoapp.sharedcommon.http.framework.UrlWithHeaders
import de.norlevo.octoapp.sharedcommon.tls.TcpSocketFactory

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private const val logTag = "TcpSocketMqttClient"

// MQTT over TLS port (used when the URL doesn't specify a port).
private const val DefaultBambuPort = 8883

/**
 * An empty access code becomes a null password. A missing or non-positive port in the URL falls
 * back to 8883.
 */
internal suspend fun BambuMqttClient(
    url: UrlWithHeaders,
    settings: BambuEngineBuilder.HttpClientSettings,
    onConnected: () -> Unit = {},
    onDisconnected: () -> Unit = {},
    onMessage: (MqttPublish) -> Unit = {},
): MQTTClient = createBambuMqttClient(
    serverCertificates = Constants.bambuTlsCert,
    onConnected = onConnected,
    onDisconnected = onDisconnected,
    onMessage = onMessage,
    connectTimeoutMs = settings.general.timeouts.connectionTimeout.inWholeMilliseconds.toInt(),
    connackTimeoutMs = settings.general.timeouts.requestTimeout.inWholeMilliseconds.toInt(),
    userName = "bblp",
    password = settings.accessCode.takeIf { it.isNotEmpty() },
    address = url.url.host,
    port = url.url.specifiedPort.takeIf { it > 0 } ?: DefaultBambuPort,
)

@Suppress("LongParameterList")
private suspend fun createBambuMqttClient(
    serverCertificates: List<String>,
    onConnected: () -> Unit = {},
    onDisconnected: () -> Unit = {},
    onMessage: (MqttPublish) -> Unit = {},
    connectTimeoutMs: Int,
    connackTimeoutMs: Int,
    userName: String,
    password: String?,
    address: String,
    port: Int,
): MQTTClient = withContext(Dispatchers.IO) {
    // The socket is created outside the try so the catch block can close it.
    val socket = TcpSocketFactory.makeSocket()
    try {
        val client = BambuMqttClient(socket, "mqtt://$address:$port".toUrl(), onConnected, onDisconnected, onMessage)
        client.handshake(
            serverCertificates,
            address,
            port,
            connectTimeoutMs,
            userName,
            password,
            connackTimeoutMs,
        )
        // On success the socket stays open and is used by the returned client.
        client
    } catch (e: Exception) {
        // Release the socket if the client could not be set up
        socket.close()
        // The exception is rethrown after closing, so callers still see the original failure.
        throw e
    }
}
