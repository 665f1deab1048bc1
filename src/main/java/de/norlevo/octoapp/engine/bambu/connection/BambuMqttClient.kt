/*
 * Implements a small MQTT 3.1.1 client over a TLS TcpSocket for a Bambu printer. The factory
 * functions create the socket, build a BambuMqttClient and run its handshake: TLS connect,
 * CONNECT, then wait for CONNACK. If any of that fails, the socket is closed. After a successful
 * handshake, run() reads packets until the stream ends or disconnect() is called, and passes
 * PUBLISH messages to onMessage. A ping coroutine runs alongside, and subscribe() and publish()
 * share one write mutex with it so packets never interleave on the socket.
 */
package de.norlevo.octoapp.engine.bambu.connection

import de.norlevo.octoapp.engine.bambu.BambuEngineBuilder
import de.norlevo.octoapp.engine.exceptions.InvalidApiKeyException
import de.norlevo.octoapp.sharedcommon.Constants
import de.norlevo.octoapp.sharedcommon.http.framework.UrlWithHeaders
import de.norlevo.octoapp.sharedcommon.http.framework.toUrl
import de.norlevo.octoapp.sharedcommon.tls.TcpSocket
import de.norlevo.octoapp.sharedcommon.tls.TcpSocketFactory
import de.norlevo.octoapp.sharedcommon.tls.TlsCertificateInfo
import io.github.aakira.napier.Napier
import io.ktor.http.Url
import java.io.IOException
import kotlin.random.Random
import kotlin.time.Clock
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

private const val logTag = "TcpSocketMqttClient"

// MQTT over TLS port (used when the URL doesn't specify a port).
private const val DefaultBambuPort = 8883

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

/**
 * Runs on Dispatchers.IO. On success the returned client owns the socket. Any exception, including
 * a CONNACK timeout, closes the socket before it is rethrown.
 */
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
    val socket = TcpSocketFactory.makeSocket()
    try {
        // This URL only identifies the printer inside InvalidApiKeyException; the real connection
        // uses address and port in handshake.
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
        client
    } catch (e: Exception) {
        // Release the socket if the client could not be set up
        socket.close()
        throw e
    }
}

internal class BambuMqttClient(
    private val socket: TcpSocket,
    private val url: Url,
    private val onConnected: () -> Unit,
    private val onDisconnected: () -> Unit,
    private val onMessage: (MqttPublish) -> Unit,
) : MQTTClient {

    /**
     * Packet identifiers start at 1 and increase with each SUBSCRIBE; only the low 16 bits go on
     * the wire.
     */
    private var nextId = 1
    private var cachedSerialNumber: String? = null   // serial number taken from the certificate subject
    /**
     * socket.read may return fewer bytes than asked for, so this loops until exactly n bytes have
     * been collected. If the stream ends partway, it returns null and the partial bytes are
     * dropped.
     */
    private suspend fun readExact(n: Int): ByteArray? {
        val buf = mutableListOf<Byte>()
        while (buf.size < n) {
            val chunk = socket.read(n - buf.size) ?: return null
            buf += chunk.toList()
        }
        return buf.toByteArray()
    }

    private fun nextPacketId(): Int = nextId++
    private val writeMutex = Mutex()
    /**
     * Both flags are read from the read loop and the ping coroutine while being set from other
     * coroutines.
     */
    @Volatile private var disconnectRequested = false
    @Volatile private var subackReceived = false

    /**
     * Must finish before run(). The TLS callback receives the server certificate chain, from which
     * the printer serial is cached for later auth errors.
     */
    suspend fun handshake(
        serverCertificates: List<String>,
        address: String,
        port: Int,
        connectTimeoutMs: Int,
        userName: String?,
        password: String?,
        connackTimeoutMs: Int,
    ) {
        val protocol = TcpSocket.Protocol.Tls(serverCertificates)
        socket.connect(address, port, protocol, connectTimeoutMs.toDuration(DurationUnit.MILLISECONDS)) { tlsInfo ->
            cacheSerialNumber(tlsInfo)
        }

        // Sent in CONNECT; the 45-second ping interval in doRun stays inside this 60-second
        // window.
        val keepAliveSeconds = 60
        socket.write(buildConnectPacket(userName, password, keepAliveSeconds))
        socket.flush()

        val returnCode = withTimeout(connackTimeoutMs.toLong()) { readConnack() }
        if (returnCode != 0) {
            // In MQTT 3.1.1, code 4 means bad user name or password and code 5 means not
            // authorized, so both are reported as a wrong access code.
            if (returnCode == 4 || returnCode == 5) throw InvalidApiKeyException(url, cachedSerialNumber)
            else throw IOException("CONNECT_FAILED (code=$returnCode)")
        }
    }

    /**
     * Translates failures by message text. Messages containing NOT_AUTHORIZED become
     * InvalidApiKeyException and those containing CONNECT_FAILED become a generic IOException.
     * Anything else, including InvalidApiKeyException from doRun, is rethrown unchanged.
     */
    override suspend fun run() {
        try {
            doRun()
        } catch (e: Exception) {
            Napier.e("Exception in MQTTClient.run: ${e.message}", e, tag = "Network/Bambu")
            if (e.message?.contains("NOT_AUTHORIZED") == true) {
                Napier.e("Failed to connect MQTT: ${e.message}", null, tag = "Network/Bambu")
                throw InvalidApiKeyException(url, cachedSerialNumber)
            } else if (e.message?.contains("CONNECT_FAILED") == true) {
                throw IOException("Failed to connect MQTT")
            } else {
                throw e
            }
        }
    }

    override suspend fun subscribe(topic: String, onlyOnce: Boolean) {
        val id = nextPacketId()
        // SUBSCRIBE body is the big-endian packet id, the length-prefixed topic, and requested QoS
        // 1.
        val payload = byteArrayOf((id shr 8).toByte(), id.toByte()) +
                mqttString(topic) +
                byteArrayOf(0x01)
        Napier.v(tag = "TcpSocketMqttClient") { ">>> SUBSCRIBE id=$id topic=$topic" }
        writeMutex.withLock {
            // 0x82 is packet type 8 with the reserved flag bits 0010 that SUBSCRIBE requires.
            writePacket(0x82.toByte(), payload)
            socket.flush()
        }
    }

    override suspend fun publish(topic: String, payload: String) {
        // QoS 0 PUBLISH carries no packet id; the receiver derives the payload length from the
        // remaining length.
        val payloadBytes = mqttString(topic) + payload.encodeToByteArray()
        Napier.v(tag = "TcpSocketMqttClient") { ">>> PUBLISH topic=$topic payload=$payload" }
        writeMutex.withLock {
            writePacket(0x30.toByte(), payloadBytes)
            socket.flush()
        }
    }

    /**
     * Calls onConnected, then loops: read the fixed-header byte, read the remaining length, read
     * the body, dispatch by type. End of stream at any step breaks the loop.
     */
    suspend fun doRun() {
        coroutineScope {
            Napier.v(tag = "TcpSocketMqttClient") { "Connected" }
            onConnected()

            // Write failures silently end this loop; the coroutine is also cancelled when reading
            // stops.
            val pingJob = launch {
                try {
                    while (!disconnectRequested) {
                        delay(45_000)
                        if (disconnectRequested) break
                        Napier.v(tag = "TcpSocketMqttClient") { ">>> PINGREQ" }
                        writeMutex.withLock {
                            // 0xC0 is PINGREQ, which has an empty body, so its remaining length is
                            // the single byte 0.
                            writePacket(0xC0.toByte(), ByteArray(0))
                            socket.flush()
                        }
                    }
                } catch (_: Exception) {
                    // break out of loop
                }
            }

            try {
                while (!disconnectRequested) {
                    val fh = readExact(1) ?: break
                    // For example, 0x32 splits into type 3 (PUBLISH) with flags 2, which
                    // handlePublish reads as QoS 1.
                    val firstByte = fh[0].toInt() and 0xFF
                    val packetType = firstByte shr 4
                    val flags = firstByte and 0x0F
                    val remaining = readRemainingLength()
                    if (remaining < 0) break
                    // Zero-length packets such as PINGRESP skip the body read.
                    val data = if (remaining > 0) readExact(remaining) ?: break else ByteArray(0)

                    when (packetType) {
                        3 -> handlePublish(flags, data)
                        9 -> {
                            Napier.v(tag = "TcpSocketMqttClient") { "<<< SUBACK" }
                            subackReceived = true
                        }
                        13 -> Napier.v(tag = "TcpSocketMqttClient") { "<<< PINGRESP" }
                        else -> Napier.v(tag = "TcpSocketMqttClient") { "<<< UNKNOWN type=$packetType flags=$flags length=${data.size}" }
                    }
                }
            } finally {
                pingJob.cancel()
                Napier.v(tag = "TcpSocketMqttClient") { "Disconnected" }
                // If no SUBACK ever arrived, the session is treated as unauthorized and this
                // exception replaces onDisconnected and any exception already propagating.
                if (!subackReceived) {
                    throw InvalidApiKeyException(url)
                }
                onDisconnected()
            }
        }
    }

    /**
     * Closing the socket makes the pending read in doRun end, which exits the loop even while it
     * is blocked.
     */
    override fun disconnect() {
        Napier.v(tag = "TcpSocketMqttClient") { "Disconnect requested" }
        disconnectRequested = true
        socket.close()
    }

    /**
     * Body layout: 2-byte topic length, topic, a 2-byte packet id only when QoS > 0, then payload.
     * With a 5-byte topic and QoS 1, the payload starts at 2 + 5 + 2 = 9.
     */
    private fun handlePublish(flags: Int, data: ByteArray) {
        if (data.size < 2) throw IOException("Malformed PUBLISH packet")
        val topicLength = ((data[0].toInt() and 0xFF) shl 8) or (data[1].toInt() and 0xFF)
        if (2 + topicLength > data.size) throw IOException("Malformed PUBLISH packet")
        val topic = data.decodeToString(2, 2 + topicLength)
        val qos = (flags shr 1) and 0x03
        val payloadOffset = 2 + topicLength + if (qos > 0) 2 else 0
        if (payloadOffset > data.size) throw IOException("Malformed PUBLISH packet")
        val payload = data.decodeToString(payloadOffset, data.size)
        Napier.v(tag = "TcpSocketMqttClient") { "<<< PUBLISH topic=$topic payload=$payload" }
        onMessage(MqttPublish(topic, payload, Clock.System.now().toEpochMilliseconds()))
    }

    private fun buildConnectPacket(userName: String?, password: String?, keepAlive: Int): ByteArray {
        // Client id is octoapp_ plus 8 lowercase hex characters, high nibble first for each of 4
        // random bytes; byte 0xA3 gives a3.
        val clientId = "octoapp_" + Random.nextBytes(4).joinToString("") {
            "0123456789abcdef"[it.toInt().shr(4) and 0xF].toString() +
                    "0123456789abcdef"[it.toInt() and 0xF].toString()
        }

        // 0x02 requests a clean session; 0x80 and 0x40 announce that a user name and a password
        // follow in the payload, in that order.
        var connectFlags = 0x02
        if (userName != null) connectFlags = connectFlags or 0x80
        if (password != null) connectFlags = connectFlags or 0x40

        // Length-prefixed protocol name followed by protocol level 4, which identifies MQTT 3.1.1.
        val protocolName = byteArrayOf(0x00, 0x04, 0x4D, 0x51, 0x54, 0x54)
        val protocolLevel = byteArrayOf(0x04)
        val connFlags = byteArrayOf(connectFlags.toByte())
        val keepAliveBytes = byteArrayOf((keepAlive shr 8).toByte(), keepAlive.toByte())
        val variableHeader = protocolName + protocolLevel + connFlags + keepAliveBytes

        var payload = mqttString(clientId)
        if (userName != null) payload += mqttString(userName)
        if (password != null) payload += mqttString(password)

        // For example, a 10-byte variable header plus a 40-byte payload gives 50, encoded as one
        // byte after the 0x10 CONNECT type.
        val remainingLength = variableHeader.size + payload.size
        return byteArrayOf(0x10) + encodeRemainingLength(remainingLength) + variableHeader + payload
    }

    /**
     * CONNACK's body is an acknowledge-flags byte followed by the return code; only the return
     * code is returned. A wrong packet type fails with a CONNECT_FAILED message.
     */
    private suspend fun readConnack(): Int {
        val fh = readExact(1) ?: throw IOException("Connection closed while reading CONNACK")
        val packetType = (fh[0].toInt() and 0xFF) shr 4
        if (packetType != 2) throw IOException("CONNECT_FAILED: Expected CONNACK (2), got $packetType")

        val remaining = readRemainingLength()
        if (remaining < 0) throw IOException("Connection closed while reading CONNACK")
        val data = readExact(remaining) ?: throw IOException("Connection closed while reading CONNACK data")
        if (data.size < 2) throw IOException("CONNECT_FAILED: Malformed CONNACK")

        return data[1].toInt() and 0xFF
    }

    /**
     * Decodes MQTT's variable-length integer: 7 value bits per byte, least significant group
     * first, with the high bit meaning another byte follows, and at most 4 bytes. For example,
     * 0xC1 0x02 gives 65 + 2 × 128 = 321.
     */
    private suspend fun readRemainingLength(): Int {
        var multiplier = 1
        var value = 0
        var count = 0
        while (true) {
            if (count >= 4) throw IOException("Malformed remaining length")
            // On end of stream this returns -1, so the caller stops instead of reading a packet.
            val b = readExact(1)?.get(0)?.toInt() ?: return -1
            count++
            value += (b and 0x7F) * multiplier
            multiplier *= 128
            if (b and 0x80 == 0) break
        }
        return value
    }

    private suspend fun writePacket(firstByte: Byte, payload: ByteArray) {
        val packet = byteArrayOf(firstByte) + encodeRemainingLength(payload.size) + payload
        socket.write(packet)
    }

    /**
     * Only the leaf certificate is checked. The whole subject must be 15 letters or digits,
     * optionally prefixed with CN=, and only the first 5 characters are logged.
     */
    private fun cacheSerialNumber(tls: List<TlsCertificateInfo>) {
        tls.firstOrNull()?.let { tlsInfo ->
            Napier.i("Subject: ${tlsInfo.subject}", null, tag = "TcpSocketMqttClient")
            if (tlsInfo.subject.matches(Regex("(CN=)?[0-9a-zA-Z]{15}"))) {
                val cn = tlsInfo.subject.removePrefix("CN=").trim()
                Napier.i("Captured serial number: ${cn.take(5)}....", null, tag = "TcpSocketMqttClient")
                cachedSerialNumber = cn
            }
        }
    }

    /**
     * Inverse of readRemainingLength: 321 gives 321 % 128 = 65 with the continuation bit set
     * (0xC1), then 2 (0x02).
     */
    private fun encodeRemainingLength(length: Int): ByteArray {
        if (length == 0) return byteArrayOf(0)
        val bytes = mutableListOf<Byte>()
        var x = length
        while (x > 0) {
            var encoded = x % 128
            x /= 128
            if (x > 0) encoded = encoded or 128
            bytes.add(encoded.toByte())
        }
        return bytes.toByteArray()
    }

    /**
     * MQTT strings are UTF-8 bytes preceded by a 2-byte big-endian byte count.
     */
    private fun mqttString(str: String): ByteArray {
        val bytes = str.encodeToByteArray()
        return byteArrayOf((bytes.size shr 8).toByte(), bytes.size.toByte()) + bytes
    }
}
