/*
 * Simulates a Bambu Lab printer on loopback for tests. start() must run first: it makes a
 * self-signed TLS certificate, then opens the MQTT, FTPS and camera listeners, each with one
 * daemon thread per connection, plus an SSDP responder when its port is free and a tick once a
 * second. Printer state lives in fields guarded by lock: heaters, fans, speed, AMS trays, HMS
 * faults and the job. MQTT requests and the tick change that state under the lock, then push the
 * whole status JSON to every client whose report subscription was granted. A job reads the chosen
 * plate's G-code from a 3mf zip in the FTPS storage folder and runs a slice of it each tick, so
 * files uploaded over FTPS drive what MQTT reports. close() stops the loops, closes the sockets
 * and deletes the storage folder.
 */
package stubs.bambu

import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.math.BigInteger
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.file.Files
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Base64
import java.util.Date
import java.util.Locale
import java.util.concurrent.atomic.AtomicInteger
import java.util.zip.ZipFile
import javax.imageio.ImageIO
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLServerSocket
import kotlin.concurrent.thread
import kotlin.math.roundToInt
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import org.bouncycastle.jce.X509Principal
import org.bouncycastle.x509.X509V3CertificateGenerator

/**
 * STAND-IN for a Bambu Lab printer in LAN mode (the host of the Bambu Lab engine), not the real
 * printer. On 127.0.0.1 it serves
 * - MQTT 3.1.1 over TLS (port from the constructor or the system property `stubs.bambu.mqttPort`,
 *   0 = a free port): user `bblp` with the access code as password, subscribe to
 *   `device/<serial>/report`, publish commands to `device/<serial>/request`;
 * - implicit FTPS (port from `stubs.bambu.ftpPort`, 0 = a free port) over a temp folder, the
 *   printer's storage: USER/PASS, PBSZ, PROT, TYPE, PASV, LIST, SIZE, RETR, STOR, RNFR/RNTO, MKD,
 *   DELE, CWD, MDTM, QUIT. Its clock is UTC+08:00, as the app assumes for these printers.
 * Both present a self-signed certificate made at start ([certificatePem]) for the common name
 * [serial]; a client trusts it only by adding it to its trust list.
 *
 * It holds real state: nozzle and bed heaters moving towards targets set by G-code (`gcode_line`
 * M104/M140, fans M106, homing G28), the speed level (`print_speed`), an AMS unit whose trays can
 * be loaded and unloaded (`ams_change_filament`, `ams_unload`; loading a tray that holds no
 * filament, also one of a unit it lacks, raises the HMS fault "AMS<n> Slot<m> is empty", listed in
 * the status' `hms` until a load or unload succeeds), and a print job started from a
 * 3mf on the storage (`project_file`), running through the G-code of the chosen plate in
 * [printSeconds] (executing it), that can be paused, resumed and stopped. `pushall` and every
 * tick push the full status (`print.push_status`); `info.get_version` names a P1S.
 *
 * A P1S has no RTSP camera: its JPEG camera is served over TLS too (port `stubs.bambu.cameraPort`,
 * 0 = a free port), frames drawn from the nozzle's heat after the login with the access code.
 *
 * It answers the SSDP search for Bambu Lab printers on 127.0.0.1:2021 (when that port is free)
 * with its serial as USN, its [name] and address.
 */
class BambuStandIn(
    val accessCode: String = "12345678",
    val serial: String = "01P00A000000001",
    private val mqttPort: Int = Integer.getInteger("stubs.bambu.mqttPort", 0),
    private val ftpPort: Int = Integer.getInteger("stubs.bambu.ftpPort", 0),
    private val cameraPort: Int = Integer.getInteger("stubs.bambu.cameraPort", 0),
    private val printSeconds: Double = 20.0,
) : Closeable {

    // The printer keeps its own folders on the card
    val storage: File = Files.createTempDirectory("bambu-sd").toFile().apply {
        listOf("cache", "logger", "timelapse").forEach { File(this, it).mkdir() }
    }
    lateinit var certificatePem: String
        private set
    private lateinit var tls: SSLContext
    private lateinit var mqttServer: ServerSocket
    private lateinit var ftpServer: ServerSocket
    private lateinit var cameraServer: ServerSocket
    private var ssdp: DatagramSocket? = null
    val name = "Bambu Stand-in"
    private val clients = mutableListOf<MqttClient>()
    private val json = Json { ignoreUnknownKeys = true }
    private val printerZone = ZoneOffset.ofHours(8)
    @Volatile private var running = true
    private val lock = Any()

    // Printer state, guarded by lock
    private var nozzle = 25.0
    private var nozzleTarget = 0.0
    private var bed = 25.0
    private var bedTarget = 0.0
    private val fans = mutableMapOf("P1" to 0, "P2" to 0, "P3" to 0)
    private var homed = false
    private var speedLevel = 2
    private var state = "IDLE"
    private var trayNow = 255
    private val trays = listOf(
        Tray("PLA", "Bambu PLA Basic", "FF0000FF"),
        Tray("PLA", "Bambu PLA Basic", "00AE42FF"),
        Tray("PETG", "Bambu PETG HF", "000000FF"),
        null,
    )
    private var job: Job? = null
    private val hms = mutableListOf<Hms>()

    // attr names the module (0x07: AMS, then unit and slot) and code the fault (0x00020002: empty)
    private class Hms(val attr: Long, val code: Long, val timestamp: Long)

    private class Tray(val type: String, val name: String, val color: String)

    private class Job(val file: String, val plate: String, val subtask: String, val lines: List<String>, val taskId: String) {
        var line = 0
        val startedAt = Instant.now().epochSecond
    }

    val mqttUrl get() = "mqtt://127.0.0.1:${mqttServer.localPort}"
    val ftpPortInUse get() = ftpServer.localPort
    val cameraPortInUse get() = cameraServer.localPort

    fun start(): BambuStandIn {
        makeCertificate()
        val loopback = InetAddress.getLoopbackAddress()
        mqttServer = tls.serverSocketFactory.createServerSocket(mqttPort, 10, loopback)
        ftpServer = tls.serverSocketFactory.createServerSocket(ftpPort, 10, loopback)
        acceptLoop(mqttServer) { serveMqtt(it) }
        acceptLoop(ftpServer) { serveFtp(it) }
        cameraServer = tls.serverSocketFactory.createServerSocket(cameraPort, 10, loopback)
        acceptLoop(cameraServer) { serveCamera(it) }
        ssdp = runCatching { DatagramSocket(2021, loopback) }.getOrNull()
        ssdp?.let { socket -> thread(isDaemon = true, name = "bambu-stand-in-ssdp") { answerSearches(socket) } }
        thread(isDaemon = true, name = "bambu-stand-in-tick") {
            while (running) {
                Thread.sleep(1000)
                tick()
            }
        }
        return this
    }

    override fun close() {
        running = false
        runCatching { mqttServer.close() }
        runCatching { ftpServer.close() }
        runCatching { cameraServer.close() }
        ssdp?.close()
        synchronized(clients) { clients.forEach { runCatching { it.socket.close() } } }
        storage.deleteRecursively()
    }

    private fun makeCertificate() {
        val keys = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
        @Suppress("DEPRECATION")
        val cert = X509V3CertificateGenerator().apply {
            setSerialNumber(BigInteger.valueOf(System.currentTimeMillis()))
            setSubjectDN(X509Principal("CN=$serial"))
            setIssuerDN(X509Principal("CN=$serial"))
            setNotBefore(Date(System.currentTimeMillis() - 60_000))
            setNotAfter(Date(System.currentTimeMillis() + 24 * 3_600_000))
            setPublicKey(keys.public)
            setSignatureAlgorithm("SHA256withRSA")
        }.generate(keys.private)
        certificatePem = "-----BEGIN CERTIFICATE-----\n" + Base64.getMimeEncoder().encodeToString(cert.encoded) + "\n-----END CERTIFICATE-----\n"
        val keyStore = KeyStore.getInstance("PKCS12").apply {
            load(null, null)
            setKeyEntry("printer", keys.private, CharArray(0), arrayOf(cert))
        }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keyStore, CharArray(0)) }
        tls = SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }
    }

    private fun acceptLoop(server: ServerSocket, serve: (Socket) -> Unit) = thread(isDaemon = true, name = "bambu-stand-in-accept") {
        while (running) {
            val socket = runCatching { server.accept() }.getOrNull() ?: break
            thread(isDaemon = true, name = "bambu-stand-in-client") {
                runCatching { socket.use(serve) }
            }
        }
    }

    //region Printer
    private fun tick() = synchronized(lock) {
        nozzle += (nozzleTarget.coerceAtLeast(25.0) - nozzle) * 0.5
        bed += (bedTarget.coerceAtLeast(25.0) - bed) * 0.5
        job?.let { job ->
            when (state) {
                "PREPARE" -> state = "RUNNING"
                "RUNNING" -> {
                    val perTick = (job.lines.size / printSeconds).roundToInt().coerceAtLeast(1)
                    repeat(perTick) { if (job.line < job.lines.size) gcode(job.lines[job.line++]) }
                    if (job.line >= job.lines.size) {
                        state = "FINISH"
                    }
                }
            }
        }
        pushStatus(null)
    }

    private fun gcode(line: String) {
        val words = line.substringBefore(";").trim().split(Regex("\\s+"))
        fun value(letter: Char) = words.firstOrNull { it.startsWith(letter) }?.drop(1)?.toDoubleOrNull()
        when (words.first()) {
            "M104", "M109" -> nozzleTarget = value('S') ?: nozzleTarget
            "M140", "M190" -> bedTarget = value('S') ?: bedTarget
            "M106" -> words.firstOrNull { it.startsWith("P") }?.let { fan -> fans[fan] = value('S')?.toInt() ?: 255 }
            "G28" -> homed = true
        }
    }

    private fun status(sequenceId: String) = buildJsonObject {
        putJsonObject("print") {
            put("command", "push_status")
            put("msg", 0)
            put("sequence_id", sequenceId)
            put("nozzle_temper", nozzle)
            put("nozzle_target_temper", nozzleTarget)
            put("bed_temper", bed)
            put("bed_target_temper", bedTarget)
            put("chamber_temper", 5.0)
            put("cooling_fan_speed", (fans.getValue("P1") / 255.0 * 15).roundToInt().toString())
            put("big_fan1_speed", (fans.getValue("P2") / 255.0 * 15).roundToInt().toString())
            put("big_fan2_speed", (fans.getValue("P3") / 255.0 * 15).roundToInt().toString())
            put("home_flag", if (homed) 847005072 xor 6 else 847005072)
            put("spd_lvl", speedLevel)
            put("spd_mag", listOf(50, 100, 124, 166)[speedLevel - 1])
            put("gcode_state", state)
            put("nozzle_diameter", "0.4")
            put("sdcard", true)
            put("wifi_signal", "-40dBm")
            put("print_error", 0)
            put("mc_print_error_code", "0")
            putJsonArray("hms") {
                hms.forEach { add(buildJsonObject { put("attr", it.attr); put("code", it.code); put("timestamp", it.timestamp) }) }
            }
            val job = job
            put("gcode_file", job?.let { "/data/${it.plate}" } ?: "")
            put("subtask_name", job?.subtask ?: "")
            put("task_id", job?.taskId ?: "0")
            put("gcode_start_time", (job?.startedAt ?: 0).toString())
            val percent = job?.let { (100 * it.line / it.lines.size.coerceAtLeast(1)) } ?: 0
            put("mc_percent", percent)
            put("mc_print_line_number", job?.line ?: 0)
            put("mc_remaining_time", ((100 - percent) * printSeconds / 100 / 60).roundToInt())
            putJsonObject("ams") {
                put("tray_now", trayNow.toString())
                putJsonArray("ams") {
                    add(buildJsonObject {
                        put("id", "0")
                        put("humidity", "4")
                        put("humidity_raw", "27")
                        put("temp", "24.5")
                        putJsonArray("tray") {
                            trays.forEachIndexed { index, tray ->
                                add(buildJsonObject {
                                    put("id", index.toString())
                                    if (tray != null) {
                                        put("tray_type", tray.type)
                                        put("tray_id_name", tray.name)
                                        put("tray_color", tray.color)
                                        put("tray_uuid", "%032d".format(index + 1))
                                    }
                                })
                            }
                        }
                    })
                }
            }
        }
    }

    /**
     * Runs one request; returns the reply (null when the reply is the status push itself).
     */
    private fun request(group: String, body: JsonObject): JsonObject? = synchronized(lock) {
        val command = body["command"]?.jsonPrimitive?.contentOrNull
        val id = body["sequence_id"]?.jsonPrimitive?.contentOrNull ?: "0"
        val param = body["param"]?.jsonPrimitive?.contentOrNull
        var failure: String? = null
        when ("$group.$command") {
            "pushing.pushall" -> return pushStatus(id).let { null }
            "info.get_version" -> return buildJsonObject {
                putJsonObject("info") {
                    put("command", "get_version")
                    put("sequence_id", id)
                    putJsonArray("module") {
                        add(buildJsonObject {
                            put("name", "ota"); put("sw_ver", "01.08.00.00"); put("sn", serial); put("product_name", "Bambu Lab P1S")
                        })
                        add(buildJsonObject {
                            put("name", "mc"); put("hw_ver", "AP04"); put("project_name", "C12"); put("sw_ver", "00.00.30.00"); put("sn", serial)
                        })
                    }
                }
            }
            "print.gcode_line" -> param.orEmpty().lines().forEach(::gcode)
            "print.print_speed" -> speedLevel = param?.toIntOrNull()?.takeIf { it in 1..4 } ?: speedLevel.also { failure = "bad speed level" }
            "print.pause" -> if (state == "RUNNING" || state == "PREPARE") state = "PAUSE" else failure = "not printing"
            "print.resume" -> if (state == "PAUSE") state = "RUNNING" else failure = "not paused"
            "print.stop" -> if (job != null && state in listOf("RUNNING", "PREPARE", "PAUSE")) {
                state = "FAILED"
                nozzleTarget = 0.0
                bedTarget = 0.0
            } else {
                failure = "not printing"
            }
            "print.project_file" -> failure = startJob(body, param)
            "print.ams_change_filament" -> {
                val target = body["target"]?.jsonPrimitive?.intOrNull
                if (target != null && trays.getOrNull(target) != null) {
                    trayNow = target
                    hms.clear()
                } else {
                    failure = "tray $target is empty"
                    target?.let { slotIsEmpty(it / 4, it % 4) }
                }
            }
            "print.ams_unload" -> {
                trayNow = 255
                hms.clear()
            }
            else -> failure = "unknown command"
        }
        buildJsonObject {
            putJsonObject(group) {
                put("command", command)
                put("sequence_id", id)
                put("result", if (failure == null) "success" else "failed")
                failure?.let { put("reason", it) }
            }
        }
    }

    private fun slotIsEmpty(unit: Int, slot: Int) {
        val attr = 0x07000000L or (unit.toLong() shl 16) or ((0x20L + slot) shl 8)
        if (hms.none { it.attr == attr && it.code == 0x00020002L }) hms += Hms(attr, 0x00020002L, Instant.now().epochSecond)
    }

    private fun startJob(body: JsonObject, plate: String?): String? {
        if (state in listOf("RUNNING", "PREPARE", "PAUSE")) return "printer busy"
        val url = body["url"]?.jsonPrimitive?.contentOrNull ?: return "no url"
        val file = resolve(url.removePrefix("ftp://")) ?: return "bad path"
        if (!file.isFile || plate == null) return "file not found"
        val lines = runCatching {
            ZipFile(file).use { zip -> zip.getEntry(plate)?.let { zip.getInputStream(it).bufferedReader().readLines() } }
        }.getOrNull() ?: return "plate $plate not in ${file.name}"
        job = Job(
            file = url,
            plate = plate,
            subtask = file.name.removeSuffix(".3mf").removeSuffix(".gcode"),
            lines = lines,
            taskId = body["task_id"]?.jsonPrimitive?.contentOrNull ?: "0",
        )
        state = "PREPARE"
        return null
    }

    private fun pushStatus(sequenceId: String?) {
        val payload = status(sequenceId ?: System.currentTimeMillis().toString()).toString()
        synchronized(clients) { clients.toList() }.forEach { it.publish("device/$serial/report", payload) }
    }
    //endregion

    //region MQTT
    private inner class MqttClient(val socket: Socket) {
        private val output = socket.getOutputStream()

        fun send(type: Int, body: ByteArray) = synchronized(output) {
            runCatching {
                output.write(byteArrayOf(type.toByte()) + remainingLength(body.size) + body)
                output.flush()
            }
        }

        fun publish(topic: String, payload: String) = send(0x30, mqttString(topic) + payload.encodeToByteArray())
    }

    private fun serveMqtt(socket: Socket) {
        val input = socket.getInputStream()
        val client = MqttClient(socket)
        try {
            while (running) {
                val header = input.read().takeIf { it >= 0 } ?: return
                val body = input.readExactly(readRemainingLength(input))
                // Packets are handled in any order, so a SUBSCRIBE or PUBLISH sent before an
                // accepted CONNECT is still served; under MQTT 3.1.1 the server closes a
                // connection whose first packet is not CONNECT. UNSUBSCRIBE (type 10) matches no
                // branch, so it gets no UNSUBACK and the client stays subscribed.
                when (header shr 4) {
                    1 -> if (!connect(body)) {
                        client.send(0x20, byteArrayOf(0, 5))
                        return
                    } else {
                        client.send(0x20, byteArrayOf(0, 0))
                    }

                    8 -> {
                        val topic = body.mqttString(2)
                        val granted = if (topic == "device/$serial/report") 1 else 0x80
                        // Only the first topic filter is read and answered, and QoS 1 is granted
                        // whatever was asked; under MQTT 3.1.1 a SUBACK holds one return code per
                        // filter. The reports themselves still go out at QoS 0.
                        client.send(0x90, byteArrayOf(body[0], body[1], granted.toByte()))
                        if (granted == 1) synchronized(clients) { clients += client }
                    }

                    3 -> {
                        val topic = body.mqttString(0)
                        val qos = (header shr 1) and 3
                        val offset = 2 + topic.encodeToByteArray().size + if (qos > 0) 2 else 0
                        // A PUBLISH with QoS 1 or 2 gets no PUBACK or PUBREC here, though MQTT
                        // 3.1.1 requires the server to send one. A publish to any other topic is
                        // dropped without a reply.
                        if (topic != "device/$serial/request") continue
                        val message = json.parseToJsonElement(body.decodeToString(offset, body.size)).jsonObject
                        message.forEach { (group, content) ->
                            request(group, content.jsonObject)?.let { client.publish("device/$serial/report", it.toString()) }
                        }
                    }

                    12 -> client.send(0xD0, ByteArray(0))
                    14 -> return
                }
            }
        } finally {
            synchronized(clients) { clients -= client }
        }
    }

    private fun connect(body: ByteArray): Boolean {
        // Protocol name, level, flags, keep alive; then client id, user and password
        var offset = 2 + body.mqttString(0).length + 1
        val flags = body[offset].toInt() and 0xFF
        // The protocol name and level are never checked, and the keep-alive value is skipped. So
        // any level is accepted and a silent client is never dropped; under MQTT 3.1.1 the server
        // refuses an unsupported level with return code 1 and closes a connection left idle for
        // one and a half keep-alive periods.
        offset += 3
        val clientId = body.mqttString(offset).also { offset += 2 + it.encodeToByteArray().size }
        val user = if (flags and 0x80 != 0) body.mqttString(offset).also { offset += 2 + it.encodeToByteArray().size } else null
        val password = if (flags and 0x40 != 0) body.mqttString(offset) else null
        return clientId.isNotEmpty() && user == "bblp" && password == accessCode
    }

    private fun readRemainingLength(input: InputStream): Int {
        var value = 0
        var multiplier = 1
        while (true) {
            val b = input.read().takeIf { it >= 0 } ?: error("Stream ended")
            value += (b and 0x7F) * multiplier
            multiplier *= 128
            if (b and 0x80 == 0) return value
        }
    }

    private fun remainingLength(length: Int): ByteArray {
        val bytes = mutableListOf<Byte>()
        var x = length
        do {
            var encoded = x % 128
            x /= 128
            if (x > 0) encoded = encoded or 128
            bytes += encoded.toByte()
        } while (x > 0)
        return bytes.toByteArray()
    }

    private fun mqttString(s: String) = s.encodeToByteArray().let { byteArrayOf((it.size shr 8).toByte(), it.size.toByte()) + it }

    private fun ByteArray.mqttString(offset: Int): String {
        val length = ((this[offset].toInt() and 0xFF) shl 8) or (this[offset + 1].toInt() and 0xFF)
        return decodeToString(offset + 2, offset + 2 + length)
    }

    private fun InputStream.readExactly(n: Int): ByteArray {
        val bytes = ByteArray(n)
        var read = 0
        while (read < n) read += read(bytes, read, n - read).takeIf { it >= 0 } ?: error("Stream ended")
        return bytes
    }
    //endregion

    //region FTPS
    private fun resolve(path: String): File? {
        val file = File(storage, path.trimStart('/')).canonicalFile
        return file.takeIf { it.path.startsWith(storage.canonicalPath) }
    }

    private fun serveFtp(socket: Socket) {
        val reader = socket.getInputStream().bufferedReader()
        val out = socket.getOutputStream()
        fun reply(text: String) = out.write("$text\r\n".toByteArray()).also { out.flush() }
        var user: String? = null
        var loggedIn = false
        var passive: SSLServerSocket? = null
        var renameFrom: File? = null

        fun transfer(block: (InputStream, OutputStream) -> Unit) {
            val server = passive ?: return reply("425 Use PASV first")
            passive = null
            reply("150 Opening data connection")
            server.use { it.accept().use { data -> block(data.getInputStream(), data.getOutputStream()) } }
            reply("226 Transfer complete")
        }

        reply("220 Bambu stand-in FTPS ready")
        while (running) {
            val line = reader.readLine() ?: return
            val command = line.substringBefore(" ").uppercase(Locale.ROOT)
            val argument = line.substringAfter(" ", "")
            if (!loggedIn && command !in listOf("USER", "PASS", "QUIT")) {
                reply("530 Please login with USER and PASS")
                continue
            }
            // Every argument resolves from the storage root. CWD below only answers and never
            // changes a working directory, while in FTP later relative paths follow the directory
            // that CWD set.
            val file = resolve(argument.ifEmpty { "/" })
            when (command) {
                "USER" -> user = argument.also { reply("331 Password required") }
                "PASS" -> if (user == "bblp" && argument == accessCode) {
                    loggedIn = true
                    reply("230 Logged in")
                } else {
                    reply("530 Login incorrect")
                }

                "PBSZ", "PROT", "TYPE" -> reply("200 OK")
                "CWD" -> reply(if (file?.isDirectory == true) "250 OK" else "550 No such directory")
                "MDTM" -> if (file?.isFile == true && argument.isNotEmpty()) {
                    reply("213 " + DateTimeFormatter.ofPattern("yyyyMMddHHmmss").format(Instant.ofEpochMilli(file.lastModified()).atOffset(ZoneOffset.UTC)))
                } else {
                    reply("501 Syntax error in parameters")
                }

                "PASV" -> {
                    passive?.close()
                    // Data connections are always TLS, whatever PROT asked; PBSZ and TYPE change
                    // nothing either. In FTPS, PROT C would make the data connection plain.
                    val server = tls.serverSocketFactory.createServerSocket(0, 1, InetAddress.getLoopbackAddress()) as SSLServerSocket
                    passive = server
                    reply("227 Entering Passive Mode (127,0,0,1,${server.localPort shr 8},${server.localPort and 0xFF})")
                }

                "LIST" -> transfer { _, data ->
                    val entries = when {
                        file == null || !file.exists() -> emptyList()
                        file.isDirectory -> file.listFiles().orEmpty().sortedBy { it.name }
                        else -> listOf(file)
                    }
                    data.write(entries.joinToString("") { listLine(it) + "\r\n" }.toByteArray())
                }

                "SIZE" -> reply(if (file?.isFile == true) "213 ${file.length()}" else "550 No such file")
                "RETR" -> if (file?.isFile == true) transfer { _, data -> file.inputStream().use { it.copyTo(data) } } else reply("550 No such file")
                "STOR" -> if (file != null && file.parentFile?.isDirectory == true) {
                    transfer { data, _ -> file.outputStream().use { data.copyTo(it) } }
                } else {
                    reply("553 Not allowed")
                }

                "RNFR" -> if (file?.exists() == true) {
                    renameFrom = file
                    reply("350 Ready for RNTO")
                } else {
                    reply("550 No such file")
                }

                "RNTO" -> reply(if (file != null && renameFrom?.renameTo(file) == true) "250 Renamed" else "550 Rename failed").also { renameFrom = null }
                "MKD" -> reply(if (file != null && file.mkdir()) "257 \"$argument\" created" else "550 Create directory failed")
                "DELE" -> reply(if (file?.isFile == true && file.delete()) "250 Deleted" else "550 Delete failed")
                "QUIT" -> return reply("221 Goodbye")
                else -> reply("502 Command not implemented")
            }
        }
    }

    private fun listLine(file: File): String {
        val modified = Instant.ofEpochMilli(file.lastModified()).atOffset(printerZone)
        val date = DateTimeFormatter.ofPattern("MMM dd HH:mm", Locale.ENGLISH).format(modified)
        val mode = if (file.isDirectory) "drwxr-xr-x" else "-rw-r--r--"
        return "$mode 1 0 0 ${if (file.isDirectory) 0 else file.length()} $date ${file.name}"
    }
    //endregion

    private fun answerSearches(socket: DatagramSocket) {
        val buffer = ByteArray(1024)
        while (!socket.isClosed) {
            val packet = DatagramPacket(buffer, buffer.size)
            if (runCatching { socket.receive(packet) }.isFailure) return
            if (!packet.data.decodeToString(0, packet.length).startsWith("M-SEARCH")) continue
            val answer = ("HTTP/1.1 200 OK\r\nLocation: ${socket.localAddress.hostAddress}\r\nST: urn:bambulab-com:device:3dprinter:1\r\n" +
                "USN: $serial\r\nDevModel.bambu.com: C12\r\nDevName.bambu.com: $name\r\nDevConnect.bambu.com: lan\r\n\r\n").encodeToByteArray()
            runCatching { socket.send(DatagramPacket(answer, answer.size, packet.socketAddress)) }
        }
    }

    //region Camera
    /** The camera logins accepted so far. */
    val cameraLogins = AtomicInteger()

    /**
     * An 80-byte login (0x40, 0x3000, 0, 0 as little-endian ints, then user and access code in 32
     * bytes each), then frames, five a second: a 16-byte header whose first int (little endian) is
     * the size of the JPEG that follows.
     */
    private fun serveCamera(socket: Socket) {
        val login = ByteBuffer.wrap(socket.getInputStream().readExactly(80)).order(ByteOrder.LITTLE_ENDIAN)
        fun text(offset: Int) = String(login.array(), offset, 32).trimEnd('\u0000')
        if (login.getInt(0) != 0x40 || login.getInt(4) != 0x3000 || text(16) != "bblp" || text(48) != accessCode) return
        cameraLogins.incrementAndGet()
        val out = socket.getOutputStream()
        while (running) {
            val jpeg = cameraFrame()
            out.write(ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN).putInt(jpeg.size).array() + jpeg)
            out.flush()
            Thread.sleep(200)
        }
    }

    // Green, redder the hotter the nozzle
    private fun cameraFrame(): ByteArray {
        val heat = synchronized(lock) { nozzle }
        val image = BufferedImage(64, 36, BufferedImage.TYPE_INT_RGB)
        val color = 0x00C000 or ((heat / 300 * 255).roundToInt().coerceIn(0, 255) shl 16)
        for (x in 0 until 64) for (y in 0 until 36) image.setRGB(x, y, color)
        return ByteArrayOutputStream().also { ImageIO.write(image, "jpg", it) }.toByteArray()
    }
    //endregion
}
