package de.norlevo.octoapp.engine.centauri2.connection

import de.norlevo.octoapp.sharedcommon.tls.TcpSocketFactory
import io.ktor.http.Url
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private const val logTag = "Centauri2MqttClient"

/**
 * Creates and completes the MQTT handshake with a Centauri 2 printer
 *
 * @param address Printer IP address (e.g. "192.168.1.100")
 * @param port MQTT port (default 1883)
 * @param password MQTT password (default "123456")
 * @param connectTimeoutMs Socket connection timeout in milliseconds
 * @param connackTimeoutMs CONNACK response timeout in milliseconds
 * @return Connected MqttClient ready for subscribe/publish
 */
internal suspend fun createCentauri2MqttClient(
    address: String,
    webUrl: Url,
    port: Int = 1883,
    password: String = "123456",
    connectTimeoutMs: Int = 10000,
    connackTimeoutMs: Int = 10000,
): Centauri2MqttClient = withContext(Dispatchers.IO) {
    val socket = TcpSocketFactory.makeSocket()
    // The socket is closed on any handshake failure; the caller owns it only once the connected
    // client is returned.
    try {
        val client = Centauri2MqttClient(socket)
        // The username is fixed; only the password can be passed in.
        client.handshake(
            address = address,
            webUrl = webUrl,
            port = port,
            username = "elegoo",
            password = password,
            connectTimeoutMs = connectTimeoutMs,
            connackTimeoutMs = connackTimeoutMs
        )
        client
    } catch (e: Exception) {
        socket.close()
        throw e
    }
}
