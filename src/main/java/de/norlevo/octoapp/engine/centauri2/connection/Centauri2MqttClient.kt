/*
 * Speaks MQTT 3.1.1 over a plain TCP socket: createCentauri2MqttClient opens the socket and runs
 * handshake, which sends CONNECT and waits for CONNACK, after which callers subscribe, publish,
 * and either pull messages with readNextPublish or hand the connection to run. Incoming bytes are
 * framed by readExact and readRemainingLength into a type nibble, a flags nibble and a body, and
 * PUBLISH bodies become MqttPublish through parsePublish. Writes from subscribe, publish and the
 * keepalive share writeMutex, so packets from concurrent coroutines do not interleave on the
 * socket. disconnect sets a volatile flag and closes the socket, which ends run without firing its
 * disconnect callback.
 */
package de.norlevo.octoapp.engine.centauri2.connection

import de.norlevo.octoapp.engine.centauri2.Constants
import de.norlevo.octoapp.engine.exceptions.InvalidApiKeyException
import de.norlevo.octoapp.sharedcommon.tls.TcpSocket
import de.norlevo.octoapp.sharedcommon.tls.TcpSocketFactory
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

/**
 * A minimal MQTT 3.1.1 client that speaks the wire protocol directly over a [TcpSocket].
 * Supports CONNECT, SUBSCRIBE, PUBLISH, PINGREQ, and receiving PUBLISH messages.
 *
 * QoS 0 only — no PUBACK/PUBREC handling.
 */
class Centauri2MqttClient(
    private val socket: TcpSocket,
) {

    /**
     * Built once per instance: "0cli", the last five hex digits of the epoch millis, and a random
     * value below 4095 padded to three hex digits; that is 12 characters, so take(10) keeps the
     * prefix, the five time digits and the first random digit.
     */
    val clientId = run {
        val time = Clock.System.now().toEpochMilliseconds().toString(16).takeLast(5)
        val rand = Random.nextInt(0, 4095).toString(16).padStart(3, '0')
        "0cli$time$rand".take(10)
    }

    /**
     * Set only by disconnect; the read loop, the keepalive job and run's finally block read it to
     * tell an intentional close from a lost connection.
     */
    @Volatile
    private var disconnectRequested = false

    @Volatile
    private var subackReceived = false

    /**
     * Serialises every write made by subscribe, publish and the keepalive so each packet reaches
     * the socket whole; handshake writes its CONNECT without it.
     */
    private val writeMutex = Mutex()

    /**
     * Starts at 1 because MQTT does not allow a packet identifier of 0; each SUBSCRIBE takes the
     * next value.
     */
    private var nextId = 1
    private fun nextPacketId(): Int = nextId++

    /**
     * Connects the socket + writes a CONNECT packet + waits for CONNACK.
     * Throws on auth failure or timeout. Waiting for the CONNACK is bounded by [connackTimeoutMs].
     */
    suspend fun handshake(
        address: String,
        webUrl: Url,
        port: Int,
        userName: String?,
        password: String?,
        connectTimeoutMs: Int,
        connackTimeoutMs: Int,
    ) {
        // Opens plain TCP; connectTimeoutMs limits only this step, while the CONNACK wait below
        // has its own limit.
        socket.connect(
            address,
            port,
            TcpSocket.Protocol.Plain,
            connectTimeoutMs.toDuration(DurationUnit.MILLISECONDS),
        )

        // Send CONNECT
        socket.write(buildConnectPacket(userName, password, keepAliveSeconds = 60))
        // Flushing matters here because readConnack blocks next; an unflushed CONNECT would leave
        // both sides waiting until the timeout.
        socket.flush()

        // Wait for CONNACK with bounded timeout
        val returnCode = withTimeout(connackTimeoutMs.toLong()) {
            readConnack()
        }
        if (returnCode != 0) {
            when (returnCode) {
                // In MQTT 3.1.1, 4 means bad user name or password and 5 means not authorized, so
                // both surface as a credential failure tied to webUrl; any other non-zero code,
                // such as 3, becomes an IOException.
                4, 5 -> throw InvalidApiKeyException(webUrl)
                else -> throw IOException("MQTT CONNECT failed (code=$returnCode)")
            }
        }
    }

    /**
     * Sends a SUBSCRIBE packet for a single topic at QoS 0.
     */
    suspend fun subscribe(topic: String) {
        val packetId = nextPacketId()
        // Body layout is a big-endian packet id, the length-prefixed topic, then the requested QoS
        // byte; id 1 and topic "a/b" give 00 01 00 03 'a' '/' 'b' 00, a remaining length of 8.
        val payload = byteArrayOf(
            (packetId shr 8).toByte(), packetId.toByte(),
        ) + mqttString(topic) + byteArrayOf(0x00) // QoS 0

        Napier.v(tag = "Centauri2MqttClient") { ">>> SUBSCRIBE id=$packetId topic=$topic" }

        writeMutex.withLock {
            // The spec requires SUBSCRIBE's low nibble to be 0010, hence 0x82 rather than 0x80.
            writePacket(0x82.toByte(), payload) // SUBSCRIBE fixed header
            socket.flush()
        }
    }

    /**
     * Publishes a QoS 0 message.
     * Thread-safe (acquires writeMutex internally).
     */
    suspend fun publish(topic: String, payload: String) {
        // At QoS 0 a PUBLISH carries no packet id, so the variable header is just the topic, and
        // the message has no length prefix of its own; its size follows from the remaining length.
        val variableHeader = mqttString(topic)
        val messagePayload = payload.encodeToByteArray()
        val fullPayload = variableHeader + messagePayload

        Napier.v(tag = "Centauri2MqttClient") { ">>> PUBLISH topic=$topic payload=$payload" }

        writeMutex.withLock {
            // 0x30 is type 3 with DUP, QoS and retain all cleared.
            writePacket(0x30.toByte(), fullPayload) // PUBLISH, QoS 0
            socket.flush()
        }
    }

    /**
     * Reads packets until a PUBLISH arrives and returns it, or null when the stream ends.
     * SUBACK is recorded, all other packets are skipped.
     */
    suspend fun readNextPublish(): MqttPublish? {
        // Stream end at any point returns null; a malformed PUBLISH body instead throws
        // IOException from parsePublish.
        while (true) {
            // Read first byte
            val firstByteArr = readExact(1) ?: return null
            val firstByte = firstByteArr[0].toInt() and 0xFF
            val type = firstByte shr 4
            val flags = firstByte and 0x0F

            val remainingLength = readRemainingLength()
            if (remainingLength < 0) return null
            // A zero remaining length, as in PINGRESP, yields an empty body without touching the
            // socket.
            val payload = if (remainingLength > 0) readExact(remainingLength) ?: return null else ByteArray(0)

            when (type) {
                3 -> return parsePublish(flags, payload)
                9 -> {
                    Napier.v(tag = "Centauri2MqttClient") { "<<< SUBACK" }
                    subackReceived = true
                }
                else -> {
                    Napier.v(tag = "Centauri2MqttClient") { "<<< SKIP type=$type" }
                }
            }
        }
    }

    /**
     * Main run loop with PINGREQ keepalive. Processes packets until disconnected.
     * PUBLISH is the only packet forwarded to [onMessage]. Calls [onConnected]
     * when the loop starts. Calls [onDisconnected] when the loop ends unless
     * [disconnect] was requested.
     */
    suspend fun run(
        onConnected: () -> Unit,
        onDisconnected: () -> Unit,
        onMessage: (MqttPublish) -> Unit,
    ) = coroutineScope {
        Napier.v(tag = "Centauri2MqttClient") { "Starting run loop" }

        // Signal connected
        onConnected()

        // PINGREQ keepalive job
        val keepalive = launch {
            // Exceptions, including the cancellation from keepalive.cancel(), are caught so a
            // failed ping cannot cancel the surrounding coroutineScope and with it the read loop.
            try {
                while (!disconnectRequested) {
                    // 45 seconds stays under the 60-second keep-alive advertised in CONNECT, so
                    // the broker hears from the client before that interval runs out.
                    delay(45.toDuration(DurationUnit.SECONDS))
                    // Re-checked after waking so a disconnect during the delay sends no further
                    // ping.
                    if (disconnectRequested) break
                    Napier.v(tag = "Centauri2MqttClient") { ">>> PINGREQ" }
                    writeMutex.withLock {
                        writePacket(0xC0.toByte(), ByteArray(0))
                        socket.flush()
                    }
                }
            } catch (e: Exception) {
                // Keepalive stops silently on write failure or cancellation
            }
        }

        // Read loop
        try {
            // Same framing as readNextPublish, but end of stream or a broken length breaks out of
            // the loop so the finally block runs.
            while (!disconnectRequested) {
                // Read fixed header byte 1
                val firstByteArr = readExact(1) ?: break
                val firstByte = firstByteArr[0].toInt() and 0xFF
                val type = firstByte shr 4
                val flags = firstByte and 0x0F

                val remainingLength = readRemainingLength()
                if (remainingLength < 0) break
                val payload = if (remainingLength > 0) readExact(remainingLength) ?: break else ByteArray(0)

                when (type) {
                    // onMessage runs on the read coroutine, so slow handling delays reading of
                    // later packets.
                    3 -> onMessage(parsePublish(flags, payload))
                    9 -> {
                        Napier.v(tag = "Centauri2MqttClient") { "<<< SUBACK" }
                        subackReceived = true
                    }
                    13 -> { /* PINGRESP */ Napier.v(tag = "Centauri2MqttClient") { "<<< PINGRESP" } }
                    else -> {
                        Napier.v(tag = "Centauri2MqttClient") { "<<< UNKNOWN type=$type" }
                    }
                }
            }
        } finally {
            Napier.v(tag = "Centauri2MqttClient") { "Run loop ended" }
            // Without this cancel, coroutineScope would wait forever for the keepalive child and
            // run would never return.
            keepalive.cancel()
            // Because this is a finally block, onDisconnected also fires when reading or
            // parsePublish throws, as long as disconnect was not called.
            if (!disconnectRequested) {
                onDisconnected()
            }
        }
    }

    /**
     * Marks the disconnect as intentional and closes the socket.
     */
    fun disconnect() {
        Napier.v(tag = "Centauri2MqttClient") { "Disconnect requested" }
        // The flag is set before closing, so however the read loop ends when the socket goes away,
        // its finally block treats the end as intentional.
        disconnectRequested = true
        socket.close()
    }

    // ---- Internal protocol helpers ----

    private fun buildConnectPacket(username: String?, password: String?, keepAliveSeconds: Int): ByteArray {
        // 0x02 requests a clean session, 0x80 marks a user name and 0x40 a password; with both
        // present the flags byte is 0xC2.
        var connectFlags = 0x02
        if (username != null) connectFlags = connectFlags or 0x80
        if (password != null) connectFlags = connectFlags or 0x40
        val flags = connectFlags.toByte()
        // Protocol name "MQTT" with its two-byte length, protocol level 4 for 3.1.1, the flags,
        // then the keep-alive big-endian, so 60 seconds is 00 3C.
        val variableHeader = byteArrayOf(
            0x00, 0x04,
            'M'.code.toByte(), 'Q'.code.toByte(), 'T'.code.toByte(), 'T'.code.toByte(),
            0x04,
            flags,
            (keepAliveSeconds shr 8).toByte(), keepAliveSeconds.toByte(),
        )

        // The spec fixes this order: client id first, then user name, then password, each included
        // only when its flag is set.
        val payload = mqttString(clientId) +
                (if (username != null) mqttString(username) else ByteArray(0)) +
                (if (password != null) mqttString(password) else ByteArray(0))

        val packet = byteArrayOf(0x10) +
                encodeRemainingLength(variableHeader.size + payload.size) +
                variableHeader +
                payload

        return packet
    }

    /**
     * The CONNACK body is the session-present byte followed by the return code, which is what this
     * returns.
     */
    private suspend fun readConnack(): Int {
        val typeByte = readExact(1) ?: throw IOException("Connection closed while reading CONNACK")
        val type = (typeByte[0].toInt() and 0xFF) shr 4
        if (type != 2) throw IOException("Expected CONNACK (2), got $type")

        val remainingLength = readRemainingLength()
        if (remainingLength < 0) throw IOException("Connection closed while reading CONNACK")
        // readExact(0) returns an empty array, so a zero remaining length falls through to the
        // malformed check below.
        val data = readExact(remainingLength) ?: throw IOException("Connection closed while reading CONNACK data")
        if (data.size < 2) throw IOException("Malformed CONNACK (length=${data.size})")
        return data[1].toInt() and 0xFF
    }

    private fun parsePublish(flags: Int, payload: ByteArray): MqttPublish {
        if (payload.size < 2) throw IOException("Malformed PUBLISH (length=${payload.size})")
        // Topic length is a big-endian 16-bit value in the first two body bytes.
        val topicLength = ((payload[0].toInt() and 0xFF) shl 8) or (payload[1].toInt() and 0xFF)
        if (2 + topicLength > payload.size) throw IOException("Malformed PUBLISH (topic length=$topicLength)")
        val topic = payload.decodeToString(2, 2 + topicLength)
        // QoS sits in bits 1 and 2 of the flags nibble; for topic "ab" the message starts at
        // offset 4 at QoS 0 and at 6 at QoS 1 or 2.
        val qos = (flags shr 1) and 0x03
        // QoS > 0 would have packet ID between topic and message.
        val messageStart = if (qos > 0) 2 + topicLength + 2 else 2 + topicLength
        if (messageStart > payload.size) throw IOException("Malformed PUBLISH (missing packet id)")
        val message = payload.decodeToString(messageStart, payload.size)
        Napier.v(tag = "Centauri2MqttClient") { "<<< PUBLISH topic=$topic payload=$message" }
        // The timestamp records when this device parsed the message, not when the printer sent it.
        return MqttPublish(
            topic,
            message,
            Clock.System.now().toEpochMilliseconds(),
        )
    }

    /**
     * Loops because socket.read may return fewer bytes than asked for; it returns null as soon as
     * a read does, dropping any partial data, and n of 0 returns an empty array without reading.
     */
    private suspend fun readExact(n: Int): ByteArray? {
        val result = ByteArray(n)
        var offset = 0
        while (offset < n) {
            val read = socket.read(n - offset) ?: return null
            read.copyInto(result, offset)
            offset += read.size
        }
        return result
    }

    /**
     * Each byte adds 7 bits, least significant group first, and a set high bit means another byte
     * follows; C1 02 gives 65 + 2 × 128 = 321, and -1 signals stream end.
     */
    private suspend fun readRemainingLength(): Int {
        var multiplier = 1
        var value = 0
        var count = 0
        while (true) {
            val byteArr = readExact(1) ?: return -1
            val byte = byteArr[0]
            value += (byte.toInt() and 0x7F) * multiplier
            multiplier *= 128
            count++
            if ((byte.toInt() and 0x80) == 0) break
            // MQTT 3.1.1 encodes the remaining length in at most four bytes
            if (count >= 4) throw IOException("Malformed MQTT remaining length")
        }
        return value
    }

    /**
     * Writes without flushing; every caller flushes while still holding writeMutex.
     */
    private suspend fun writePacket(firstByte: Byte, payload: ByteArray) {
        val packet = byteArrayOf(firstByte) + encodeRemainingLength(payload.size) + payload
        socket.write(packet)
    }

    /**
     * The zero case is handled up front because the loop would emit no bytes for 0; for 321 the
     * loop emits 65 | 0x80 = C1, then 02.
     */
    private fun encodeRemainingLength(length: Int): ByteArray {
        if (length == 0) return byteArrayOf(0)
        val bytes = mutableListOf<Byte>()
        var remaining = length
        while (remaining > 0) {
            var byte = remaining % 128
            remaining /= 128
            if (remaining > 0) byte = byte or 0x80
            bytes += byte.toByte()
        }
        return bytes.toByteArray()
    }

    /**
     * Prefixes the UTF-8 bytes with their count as two big-endian bytes, the MQTT string format.
     */
    private fun mqttString(string: String): ByteArray {
        val bytes = string.encodeToByteArray()
        return byteArrayOf((bytes.size shr 8).toByte(), bytes.size.toByte()) + bytes
    }
}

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
    port: Int = Constants.Centauri2MqttPort,
    password: String = "123456",
    connectTimeoutMs: Int = 10000,
    connackTimeoutMs: Int = 10000,
): Centauri2MqttClient = withContext(Dispatchers.IO) {
    // Any failure during the handshake closes the socket before rethrowing; on success the
    // returned client owns it and its disconnect closes it.
    val socket = TcpSocketFactory.makeSocket()
    try {
        val client = Centauri2MqttClient(socket)
        client.handshake(
            address = address,
            webUrl = webUrl,
            port = port,
            userName = "elegoo",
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
