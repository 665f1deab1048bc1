/*
 * Runs a loopback imitation of a Centauri 2 printer, with several parts sharing one state. An MQTT
 * broker hands each accepted publish both to matching subscribers and to the printer logic. The
 * printer logic answers JSON method requests while holding one lock, and a one-second tick holds
 * the same lock to move temperatures and print progress and to push the status. The UDP discovery
 * answer, the HTTP upload and download routes and the MJPEG webcam read or change that same state.
 * start() must run before close() or discoveryPort, because the sockets and servers it opens are
 * lateinit.
 */
package stubs.centauri2

import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.cio.CIO
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.embeddedServer
import io.ktor.server.request.header
import io.ktor.server.request.receive
import io.ktor.server.response.respondBytes
import io.ktor.server.response.respondBytesWriter
import io.ktor.server.response.respondText
import io.ktor.server.routing.get
import io.ktor.server.routing.put
import io.ktor.server.routing.routing
import java.io.Closeable
import java.io.DataInputStream
import java.io.File
import java.io.OutputStream
import java.io.RandomAccessFile
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.file.Files
import java.security.MessageDigest
import java.util.Base64
import java.util.UUID
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import stubs.webcam.MjpegContentType
import stubs.webcam.webcamFrame
import stubs.webcam.writeMjpeg

/**
 * STAND-IN for an Elegoo Centauri 2 printer, not the real firmware. On 127.0.0.1 it runs
 * - a minimal MQTT 3.1.1 broker on [mqttPort] (constructor or `stubs.centauri2.mqttPort`, 0 = a
 *   free port; the real printer uses 1883): CONNECT (user "elegoo", password = access code) /
 *   CONNACK, SUBSCRIBE (with + and # filters) / SUBACK, PUBLISH QoS 0 and 1 (PUBACK), PINGREQ,
 *   DISCONNECT, routing every publish to the matching subscribers;
 * - the printer as a client of that broker: registration on `elegoo/<SN>/api_register`, requests
 *   `{id, method, params}` on `elegoo/<SN>/<client>/api_request` answered on `.../api_response`,
 *   the status pushed every second on `elegoo/<SN>/api_status` (method 6000);
 * - the UDP status answer to `{"method":7000}` on [udpPort] (`stubs.centauri2.udpPort`, default
 *   52700 as the app asks there);
 * - HTTP on [httpPort] (`stubs.centauri2.httpPort`, default 80 as the app uploads there):
 *   `PUT /upload` in chunks (Content-Range, X-File-MD5, X-Token) and `GET /download`;
 * - the webcam on [webcamPort] (`stubs.centauri2.webcamPort`, default 8080 as the app asks there):
 *   `GET /video`, an MJPEG stream, 10 frames a second, each drawn from the printer (its left half
 *   red, greener the hotter the extruder, its right half blue).
 *
 * Real state: files in a temp folder, temperatures moving towards targets set by method 1028, fans,
 * light, speed mode, homing and jogging, a material unit whose trays can be loaded and unloaded, a
 * print started by 1020 that progresses and can be paused, resumed and stopped, a print history.
 */
class Centauri2StandIn(
    val serialNumber: String = "STANDIN" + UUID.randomUUID().toString().take(8).uppercase(),
    val accessCode: String = "123456",
    private val mqttPort: Int = Integer.getInteger("stubs.centauri2.mqttPort", 0),
    private val httpPort: Int = Integer.getInteger("stubs.centauri2.httpPort", 80),
    private val udpPort: Int = Integer.getInteger("stubs.centauri2.udpPort", 52700),
    private val webcamPort: Int = Integer.getInteger("stubs.centauri2.webcamPort", 8080),
    private val printSeconds: Double = 20.0,
) : Closeable {

    private inner class Client(val socket: Socket) {
        val out: OutputStream = socket.getOutputStream()
        val filters = mutableSetOf<String>()
        fun send(type: Int, body: ByteArray) = synchronized(out) {
            out.write(byteArrayOf(type.toByte()) + remainingLength(body.size) + body)
            out.flush()
        }
    }

    private class Heater(var temperature: Double = 25.0, var target: Int = 0)
    private class Tray(val id: Int, var status: Int, val type: String?, val color: String?)
    private class Job(val name: String, val uuid: String, val layers: Int, val beginTime: Long) {
        var progress = 0.0
        var endTime: Long? = null
        var status = 0
    }

    private val json = Json
    private val lock = Any()
    private val clients = mutableListOf<Client>()
    private lateinit var mqtt: ServerSocket
    private lateinit var udp: DatagramSocket
    private lateinit var http: EmbeddedServer<*, *>
    private lateinit var webcam: EmbeddedServer<*, *>
    @Volatile private var running = true

    /** The printer's local storage. */
    val root: File = Files.createTempDirectory("centauri2-standin").toFile().canonicalFile

    private val extruder = Heater()
    private val bed = Heater()
    private val chamber = Heater()
    private val fans = mutableMapOf("fan" to 0, "aux_fan" to 0, "box_fan" to 0)
    private var led = 0
    private var speedMode = 1
    private val position = floatArrayOf(0f, 0f, 0f)
    private var homedAxes = ""
    private var autoRefill = false
    private val trays = listOf(Tray(0, 1, "PLA", "#FF0000"), Tray(1, 1, "PETG", "#00FF00"), Tray(2, 0, null, null), Tray(3, 0, null, null))
    private var job: Job? = null
    private val history = mutableListOf<Job>()
    private val uploads = mutableMapOf<String, File>()

    /** The base URL the app connects to: MQTT on its port. */
    lateinit var url: String
        private set

    /** The UDP port of the status answer. */
    val discoveryPort get() = udp.localPort

    fun start(): Centauri2StandIn {
        val loopback = InetAddress.getByName("127.0.0.1")
        mqtt = ServerSocket(mqttPort, 50, loopback)
        url = "http://127.0.0.1:${mqtt.localPort}"
        udp = DatagramSocket(udpPort, loopback)
        http = embeddedServer(CIO, port = httpPort, host = "127.0.0.1") {
            routing {
                put("/upload") { upload(call) }
                get("/download") { download(call) }
            }
        }.start(wait = false)
        runBlocking { http.engine.resolvedConnectors() }
        webcam = embeddedServer(CIO, port = webcamPort, host = "127.0.0.1") { routing { get("/video") { streamWebcam(call) } } }.start(wait = false)
        runBlocking { webcam.engine.resolvedConnectors() }
        thread(isDaemon = true, name = "centauri2-standin-mqtt") {
            while (running) {
                val socket = runCatching { mqtt.accept() }.getOrNull() ?: break
                thread(isDaemon = true, name = "centauri2-standin-client") { serve(Client(socket)) }
            }
        }
        thread(isDaemon = true, name = "centauri2-standin-udp") { answerUdp() }
        thread(isDaemon = true, name = "centauri2-standin-tick") {
            while (running) {
                Thread.sleep(TICK_MS)
                val status = synchronized(lock) {
                    tick(TICK_MS / 1000.0)
                    message(ON_STATUS) { put("result", runtimeState()) }
                }
                publish("elegoo/$serialNumber/api_status", status)
            }
        }
        return this
    }

    override fun close() {
        running = false
        mqtt.close()
        udp.close()
        synchronized(lock) { clients.toList() }.forEach { it.socket.close() }
        http.stop(100, 500)
        webcam.stop(100, 500)
        root.deleteRecursively()
    }

    // ---------------------------------------------------------------------------------------------
    // MQTT broker

    private fun serve(client: Client) {
        val input = DataInputStream(client.socket.getInputStream().buffered())
        try {
            while (running) {
                val header = input.read().takeIf { it >= 0 } ?: break
                val body = ByteArray(readRemainingLength(input)).also { input.readFully(it) }
                // Packets are acted on even if CONNECT has not come first, and UNSUBSCRIBE (type
                // 10) matches no branch, so it gets no UNSUBACK and leaves the client's filters in
                // place. MQTT 3.1.1 requires CONNECT as the first packet and answers every
                // UNSUBSCRIBE with UNSUBACK.
                when (header shr 4) {
                    CONNECT -> {
                        val accepted = connect(body)
                        client.send(CONNACK shl 4, byteArrayOf(0, if (accepted) 0 else 5))
                        if (!accepted) break
                        synchronized(lock) { clients += client }
                    }
                    SUBSCRIBE -> {
                        var offset = 2
                        val granted = mutableListOf<Byte>()
                        while (offset < body.size) {
                            val (filter, next) = readString(body, offset)
                            synchronized(lock) { client.filters += filter }
                            granted += minOf(body[next].toInt(), 1).toByte()
                            offset = next + 1
                        }
                        client.send(SUBACK shl 4, body.copyOfRange(0, 2) + granted.toByteArray())
                    }
                    PUBLISH -> {
                        val (topic, next) = readString(body, 0)
                        val qos = (header shr 1) and 3
                        val payloadStart = if (qos > 0) next + 2 else next
                        // A QoS 2 publish also gets a PUBACK here, and the DUP and RETAIN bits are
                        // ignored. MQTT 3.1.1 answers QoS 2 with PUBREC followed by the PUBREL and
                        // PUBCOMP exchange, and it stores retained messages.
                        if (qos > 0) client.send(PUBACK shl 4, body.copyOfRange(next, next + 2))
                        val payload = body.decodeToString(payloadStart, body.size)
                        publish(topic, payload)
                        printer(topic, payload)
                    }
                    PINGREQ -> client.send(PINGRESP shl 4, ByteArray(0))
                    DISCONNECT -> break
                }
            }
        } catch (e: Exception) {
            // The client went away
        } finally {
            synchronized(lock) { clients -= client }
            runCatching { client.socket.close() }
        }
    }

    private fun connect(body: ByteArray): Boolean {
        // The protocol name and level, the will flag and the keep-alive are skipped without
        // checks, and the socket has no read timeout. MQTT 3.1.1 refuses an unsupported level with
        // return code 1 and drops a client that stays silent for one and a half keep-alive
        // periods.
        val (_, afterProtocol) = readString(body, 0)
        val flags = body[afterProtocol + 1].toInt()
        var offset = afterProtocol + 4
        val (_, afterClientId) = readString(body, offset)
        offset = afterClientId
        val user = if (flags and 0x80 != 0) readString(body, offset).also { offset = it.second }.first else null
        val password = if (flags and 0x40 != 0) readString(body, offset).first else null
        return user == "elegoo" && password == accessCode
    }

    private fun publish(topic: String, payload: String) {
        // Every forwarded message goes out with a bare PUBLISH header, which means QoS 0 and no
        // retain flag, whatever QoS the subscription was granted. MQTT 3.1.1 delivers at the lower
        // of the publish QoS and the granted QoS.
        val body = mqttString(topic) + payload.encodeToByteArray()
        synchronized(lock) { clients.filter { c -> c.filters.any { matches(it, topic) } } }
            .forEach { runCatching { it.send(PUBLISH shl 4, body) } }
    }

    private fun matches(filter: String, topic: String): Boolean {
        val f = filter.split("/")
        val t = topic.split("/")
        f.forEachIndexed { i, part ->
            if (part == "#") return true
            if (i >= t.size || (part != "+" && part != t[i])) return false
        }
        return f.size == t.size
    }

    private fun readRemainingLength(input: DataInputStream): Int {
        var value = 0
        var multiplier = 1
        do {
            val byte = input.readUnsignedByte()
            value += (byte and 0x7F) * multiplier
            multiplier *= 128
        } while (byte and 0x80 != 0)
        return value
    }

    private fun remainingLength(length: Int): ByteArray {
        val bytes = mutableListOf<Byte>()
        var rest = length
        do {
            var byte = rest % 128
            rest /= 128
            if (rest > 0) byte = byte or 0x80
            bytes += byte.toByte()
        } while (rest > 0)
        return bytes.toByteArray()
    }

    private fun readString(bytes: ByteArray, offset: Int): Pair<String, Int> {
        val length = ((bytes[offset].toInt() and 0xFF) shl 8) or (bytes[offset + 1].toInt() and 0xFF)
        return bytes.decodeToString(offset + 2, offset + 2 + length) to offset + 2 + length
    }

    private fun mqttString(s: String) = s.encodeToByteArray().let { byteArrayOf((it.size shr 8).toByte(), it.size.toByte()) + it }

    // ---------------------------------------------------------------------------------------------
    // The printer, a client of its broker

    private fun printer(topic: String, payload: String) {
        val parts = topic.split("/")
        if (parts.getOrNull(0) != "elegoo" || parts.getOrNull(1) != serialNumber) return
        val request = runCatching { json.parseToJsonElement(payload).jsonObject }.getOrNull() ?: return
        when {
            parts.size == 3 && parts[2] == "api_register" -> {
                val requestId = request.string("request_id") ?: return
                publish("elegoo/$serialNumber/$requestId/register_response", buildJsonObject {
                    put("client_id", request.string("client_id"))
                    put("error", "ok")
                }.toString())
            }
            parts.size == 4 && parts[3] == "api_request" -> {
                val method = request["method"]?.jsonPrimitive?.intOrNull ?: return
                val params = request["params"] as? JsonObject ?: JsonObject(emptyMap())
                val result = synchronized(lock) {
                    try {
                        handle(method, params)
                    } catch (e: PrinterError) {
                        buildJsonObject { put("error_code", e.code) }
                    }
                }
                publish("elegoo/$serialNumber/${parts[2]}/api_response", message(method) {
                    put("id", request["id"] ?: JsonPrimitive(0))
                    put("result", result)
                })
            }
        }
    }

    private class PrinterError(val code: Int) : Exception()

    private fun ok(block: JsonObjectBuilder.() -> Unit = {}) = buildJsonObject {
        put("error_code", 0)
        block()
    }

    private fun message(method: Int, block: JsonObjectBuilder.() -> Unit) = buildJsonObject {
        put("method", method)
        block()
    }.toString()

    private fun handle(method: Int, params: JsonObject): JsonObject = when (method) {
        GET_ATTRIBUTES -> ok {
            put("hostname", "centauri2-standin")
            put("machine_model", "Centauri Carbon 2")
            put("sn", serialNumber)
            put("ip", "127.0.0.1")
            put("mac", "02:00:00:00:c2:01")
            putJsonObject("software_version") { put("ota_version", FIRMWARE); put("mcu_version", "00.00.01") }
            put("xyz_size", "256*256*256")
            put("remaining_memory", root.usableSpace)
            put("camera_connected", true)
        }
        GET_STATUS -> JsonObject(runtimeState() + ("error_code" to JsonPrimitive(0)))
        GET_CANVAS -> ok { put("canvas_info", canvasInfo()) }
        START_PRINT -> {
            if (busy()) throw PrinterError(BUSY)
            val name = params.string("filename") ?: throw PrinterError(INVALID)
            val file = fileOf(name)?.takeIf { it.isFile } ?: throw PrinterError(NO_TASK)
            startPrint(file, params["config"] as? JsonObject)
            ok()
        }
        PAUSE -> ok().also { job?.takeIf { it.status == SUB_PRINTING }?.status = SUB_PAUSED }
        RESUME -> ok().also { job?.takeIf { it.status == SUB_PAUSED }?.status = SUB_PRINTING }
        STOP -> ok().also { job?.takeIf { it.isActive() }?.let { finish(it, success = false) } }
        HOME -> ok().also {
            val axes = params.string("homed_axes")?.lowercase()?.ifEmpty { "xyz" } ?: "xyz"
            axes.forEach { a -> "xyz".indexOf(a).takeIf { it >= 0 }?.let { position[it] = 0f } }
            homedAxes = "xyz".filter { it in homedAxes || it in axes }
        }
        MOVE -> {
            val index = "xyz".indexOf(params.string("axes")?.lowercase()?.singleOrNull() ?: ' ')
            val distance = params.string("distance")?.toFloatOrNull() ?: throw PrinterError(INVALID)
            if (index < 0) throw PrinterError(INVALID)
            position[index] = (position[index] + distance).coerceIn(0f, BUILD_SIZE)
            ok()
        }
        SET_TEMPERATURE -> ok().also {
            params.int("extruder")?.let { extruder.target = it.coerceIn(0, 350) }
            params.int("heater_bed")?.let { bed.target = it.coerceIn(0, 110) }
        }
        SET_LIGHT -> ok().also { led = if ((params.int("power") ?: 0) != 0) 1 else 0 }
        SET_FAN -> ok().also { params.forEach { (fan, v) -> if (fan in fans) fans[fan] = v.jsonPrimitive.content.toDouble().toInt().coerceIn(0, 255) } }
        SET_SPEED -> ok().also { speedMode = (params.int("mode") ?: speedMode).coerceIn(0, 3) }
        TASK_LIST -> ok {
            put("total", history.size)
            putJsonArray("history_task_list") {
                history.asReversed().forEach { job ->
                    add(buildJsonObject {
                        put("task_name", job.name)
                        put("begin_time", job.beginTime)
                        put("end_time", job.endTime)
                        put("task_status", job.status)
                        put("time_lapse_video_status", 0)
                    })
                }
            }
        }
        FILE_LIST -> {
            val files = if (params.string("storage_media") == "local") root.listFiles().orEmpty().filter { it.isFile && !it.name.startsWith(".") }.sortedBy { it.name } else emptyList()
            val page = params.int("page") ?: 1
            val size = params.int("page_size") ?: 50
            ok {
                put("total", files.size)
                putJsonArray("file_list") {
                    files.drop((page - 1) * size).take(size).forEach { file ->
                        add(buildJsonObject {
                            put("filename", file.name)
                            put("size", file.length())
                            put("create_time", file.lastModified() / 1000)
                            put("layer_count", layersOf(file))
                        })
                    }
                }
            }
        }
        FILE_THUMBNAIL -> {
            val file = fileOf(params.string("file_name") ?: "")?.takeIf { it.isFile } ?: throw PrinterError(NOT_FOUND)
            ok { put("thumbnail", thumbnailOf(file) ?: throw PrinterError(NO_DATA)) }
        }
        FILE_DETAIL -> {
            val file = fileOf(params.string("filename") ?: "")?.takeIf { it.isFile } ?: throw PrinterError(NOT_FOUND)
            ok {
                put("filename", file.name)
                put("size", file.length())
                put("layer", layersOf(file))
                put("print_time", printSeconds.toLong())
                put("create_time", file.lastModified() / 1000)
                put("total_print_times", history.count { it.name == file.name })
                putJsonArray("color_map") { filamentsOf(file).forEach { add(it) } }
            }
        }
        DELETE_FILE -> {
            val names = params["file_path"]?.jsonArray?.map { it.jsonPrimitive.content }.orEmpty()
            names.forEach { name ->
                val file = fileOf(name)?.takeIf { it.isFile } ?: throw PrinterError(DELETE_FAILED)
                if (job?.isActive() == true && job?.name == file.name) throw PrinterError(BUSY)
                file.delete()
            }
            ok()
        }
        LOAD -> {
            val tray = tray(params).takeIf { it.type != null } ?: throw PrinterError(INVALID)
            trays.filter { it.status == 2 }.forEach { it.status = 1 }
            tray.status = 2
            ok()
        }
        UNLOAD -> ok().also { tray(params).takeIf { it.status == 2 }?.status = 1 }
        AUTO_REFILL -> ok().also { autoRefill = params["auto_refill"]?.jsonPrimitive?.content == "true" }
        else -> throw PrinterError(UNKNOWN_COMMAND)
    }

    private fun tray(params: JsonObject) = trays.firstOrNull { it.id == params.int("tray_id") && params.int("canvas_id") == 0 } ?: throw PrinterError(INVALID)

    private fun canvasInfo() = buildJsonObject {
        put("active_canvas_id", 0)
        put("active_tray_id", trays.firstOrNull { it.status == 2 }?.id ?: -1)
        put("auto_refill", autoRefill)
        putJsonArray("canvas_list") {
            add(buildJsonObject {
                put("canvas_id", 0)
                put("connected", true)
                putJsonArray("tray_list") {
                    trays.forEach { t ->
                        add(buildJsonObject {
                            put("tray_id", t.id)
                            put("filament_type", t.type ?: "")
                            put("filament_color", t.color ?: "")
                            put("status", t.status)
                        })
                    }
                }
            })
        }
    }

    private fun runtimeState(): JsonObject = buildJsonObject {
        val job = job
        putJsonObject("machine_status") {
            put("status", if (job?.isActive() == true) 2 else 1)
            put("sub_status", job?.takeIf { it.isActive() }?.status ?: 0)
            put("progress", job?.let { (it.progress * 100).toInt() } ?: 0)
            putJsonArray("exception_status") {}
        }
        putJsonObject("print_status") {
            put("filename", job?.name ?: "")
            put("uuid", job?.uuid ?: "")
            put("current_layer", job?.let { (it.progress * it.layers).toInt() } ?: 0)
            put("total_layer", job?.layers ?: 0)
            put("print_duration", job?.let { (it.progress * printSeconds).toLong() } ?: 0)
            put("total_duration", job?.let { (it.progress * printSeconds).toLong() } ?: 0)
            put("remaining_time_sec", job?.let { ((1 - it.progress) * printSeconds).toLong() } ?: 0)
            put("progress", job?.let { (it.progress * 100).toInt() } ?: 0)
        }
        putJsonObject("extruder") { put("temperature", extruder.temperature); put("target", extruder.target) }
        putJsonObject("heater_bed") { put("temperature", bed.temperature); put("target", bed.target) }
        putJsonObject("ztemperature_sensor") { put("temperature", chamber.temperature) }
        putJsonObject("fans") { fans.forEach { (fan, speed) -> putJsonObject(fan) { put("speed", speed) } } }
        putJsonObject("gcode_move") {
            put("x", position[0]); put("y", position[1]); put("z", position[2])
            put("speed_mode", speedMode)
        }
        putJsonObject("tool_head") { put("homed_axes", homedAxes) }
        putJsonObject("led") { put("status", led) }
    }

    private fun tick(seconds: Double) {
        listOf(extruder, bed).forEach { h ->
            val goal = if (h.target > 0) h.target.toDouble() else AMBIENT
            h.temperature += (goal - h.temperature) * (1 - Math.exp(-seconds / 2.0))
        }
        chamber.temperature += ((AMBIENT + (bed.temperature - AMBIENT) / 4) - chamber.temperature) * 0.1
        val job = job?.takeIf { it.status == SUB_PRINTING } ?: return
        job.progress = (job.progress + seconds * SPEEDS[speedMode] / printSeconds).coerceAtMost(1.0)
        position[2] = (job.progress * job.layers * LAYER_HEIGHT).toFloat()
        if (job.progress >= 1.0) finish(job, success = true)
    }

    private fun startPrint(file: File, config: JsonObject?) {
        file.useLines { lines ->
            lines.take(500).forEach { line ->
                val value = Regex("S(\\d+)").find(line)?.groupValues?.get(1)?.toInt() ?: return@forEach
                when (line.substringBefore(' ')) {
                    "M104", "M109" -> extruder.target = value
                    "M140", "M190" -> bed.target = value
                }
            }
        }
        if (config?.get("bedlevel_force")?.jsonPrimitive?.content == "true") homedAxes = "xyz"
        job = Job(file.name, UUID.randomUUID().toString(), layersOf(file), System.currentTimeMillis() / 1000).apply { status = SUB_PRINTING }
    }

    private fun finish(job: Job, success: Boolean) {
        job.status = if (success) TASK_DONE else TASK_STOPPED
        job.endTime = System.currentTimeMillis() / 1000
        history += job
        extruder.target = 0
        bed.target = 0
    }

    private fun Job.isActive() = status == SUB_PRINTING || status == SUB_PAUSED

    private fun busy() = job?.isActive() == true

    private fun layersOf(file: File) = file.useLines { l -> l.count { it.startsWith(";LAYER_CHANGE") || it.startsWith(";LAYER:") } }.coerceAtLeast(1)

    private fun thumbnailOf(file: File): String? = file.useLines { lines ->
        lines.dropWhile { !it.startsWith("; thumbnail begin") }.drop(1)
            .takeWhile { !it.startsWith("; thumbnail end") }
            .joinToString("") { it.removePrefix(";").trim() }
    }.takeIf { it.isNotEmpty() && runCatching { Base64.getDecoder().decode(it) }.isSuccess }

    /** The filaments the slicer lists in the file's header: `; filament_colour = #FF0000;#00FF00`, with `filament_type` and `nozzle_temperature`. */
    private fun filamentsOf(file: File): List<JsonObject> {
        val header = file.useLines { lines ->
            lines.mapNotNull { Regex("^; (filament_colour|filament_type|nozzle_temperature) = (.*)").find(it)?.destructured }.associate { (key, value) -> key to value.split(';', ',') }
        }
        return header["filament_colour"].orEmpty().mapIndexed { i, color ->
            buildJsonObject {
                put("color", color)
                header["filament_type"]?.getOrNull(i)?.let { put("name", it) }
                header["nozzle_temperature"]?.getOrNull(i)?.toIntOrNull()?.let { put("t", it) }
            }
        }
    }

    private fun fileOf(name: String) = File(root, name.removePrefix("/")).canonicalFile.takeIf { it.parentFile == root }

    // ---------------------------------------------------------------------------------------------
    // HTTP, the webcam and UDP

    private suspend fun upload(call: ApplicationCall) {
        val name = call.request.header("X-File-Name")
        val md5 = call.request.header("X-File-MD5")
        val range = call.request.header("Content-Range")?.let { Regex("bytes (\\d+)-(\\d+)/(\\d+)").matchEntire(it) }?.groupValues
        val bytes = call.receive<ByteArray>()
        val code = synchronized(lock) {
            when {
                call.request.header("X-Token") != accessCode -> AUTH
                name == null || md5 == null || range == null -> INVALID
                busy() -> BUSY
                else -> {
                    val (start, end, total) = range.drop(1).map { it.toLong() }
                    val part = uploads.getOrPut(md5) { File(root, ".$md5.part") }
                    RandomAccessFile(part, "rw").use { it.seek(start); it.write(bytes) }
                    when {
                        end + 1 < total -> 0
                        MessageDigest.getInstance("MD5").digest(part.readBytes()).joinToString("") { "%02x".format(it) } != md5.lowercase() ->
                            WRITE_FAILED.also { part.delete(); uploads.remove(md5) }
                        else -> 0.also { uploads.remove(md5); part.renameTo(fileOf(name) ?: File(root, ".invalid")) }
                    }
                }
            }
        }
        call.respondText("""{"error_code":$code}""", ContentType.Application.Json)
    }

    private suspend fun download(call: ApplicationCall) {
        if (call.request.queryParameters["X-Token"] != accessCode) return call.respondText("""{"error_code":$AUTH}""", ContentType.Application.Json, HttpStatusCode.Unauthorized)
        val file = fileOf(call.request.queryParameters["file_name"] ?: "")?.takeIf { it.isFile }
            ?: return call.respondText("""{"error_code":$NOT_FOUND}""", ContentType.Application.Json, HttpStatusCode.NotFound)
        call.respondBytes(file.readBytes(), ContentType.Application.OctetStream)
    }

    private suspend fun streamWebcam(call: ApplicationCall) = call.respondBytesWriter(MjpegContentType) { writeMjpeg({ running }) { webcamFrame() } }

    private fun webcamFrame() = webcamFrame(synchronized(lock) { extruder.temperature }, 350.0)

    private fun answerUdp() {
        val buffer = ByteArray(1024)
        while (running) {
            val packet = DatagramPacket(buffer, buffer.size)
            if (runCatching { udp.receive(packet) }.isFailure) return
            val request = runCatching { json.parseToJsonElement(packet.data.decodeToString(0, packet.length)).jsonObject }.getOrNull()
            if (request?.get("method")?.jsonPrimitive?.intOrNull != DISCOVER) continue
            val answer = buildJsonObject {
                put("id", request["id"] ?: JsonPrimitive(0))
                putJsonObject("result") {
                    put("host_name", "Centauri 2 Stand-in")
                    put("machine_model", "Centauri Carbon 2")
                    put("sn", serialNumber)
                    put("ip", "127.0.0.1")
                    put("lan_status", 1)
                }
            }.toString().encodeToByteArray()
            runCatching { udp.send(DatagramPacket(answer, answer.size, packet.socketAddress)) }
        }
    }

    private fun JsonObject.string(key: String) = (this[key] as? JsonPrimitive)?.content
    private fun JsonObject.int(key: String) = string(key)?.toDoubleOrNull()?.toInt()
    private operator fun JsonObject.plus(pair: Pair<String, JsonElement>) = toMap() + pair

    private companion object {
        const val TICK_MS = 1000L
        const val AMBIENT = 25.0
        const val BUILD_SIZE = 256f
        const val LAYER_HEIGHT = 0.2
        const val FIRMWARE = "01.02.03.04"
        val SPEEDS = listOf(0.5, 1.0, 1.3, 1.6)

        // MQTT packet types
        const val CONNECT = 1
        const val CONNACK = 2
        const val PUBLISH = 3
        const val PUBACK = 4
        const val SUBSCRIBE = 8
        const val SUBACK = 9
        const val PINGREQ = 12
        const val PINGRESP = 13
        const val DISCONNECT = 14

        // Methods
        const val GET_ATTRIBUTES = 1001
        const val GET_STATUS = 1002
        const val START_PRINT = 1020
        const val PAUSE = 1021
        const val STOP = 1022
        const val RESUME = 1023
        const val HOME = 1026
        const val MOVE = 1027
        const val SET_TEMPERATURE = 1028
        const val SET_LIGHT = 1029
        const val SET_FAN = 1030
        const val SET_SPEED = 1031
        const val TASK_LIST = 1036
        const val FILE_LIST = 1044
        const val FILE_THUMBNAIL = 1045
        const val FILE_DETAIL = 1046
        const val DELETE_FILE = 1047
        const val LOAD = 2001
        const val UNLOAD = 2002
        const val AUTO_REFILL = 2004
        const val GET_CANVAS = 2005
        const val ON_STATUS = 6000
        const val DISCOVER = 7000

        // Error codes
        const val AUTH = 1000
        const val UNKNOWN_COMMAND = 1001
        const val INVALID = 1003
        const val WRITE_FAILED = 1004
        const val DELETE_FAILED = 1007
        const val NO_DATA = 1008
        const val BUSY = 1009
        const val NO_TASK = 1012
        const val NOT_FOUND = 1002

        // Print sub states and task results
        const val SUB_PRINTING = 2001
        const val SUB_PAUSED = 2502
        const val TASK_DONE = 1
        const val TASK_STOPPED = 3
    }
}
