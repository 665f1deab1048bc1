/*
 * Simulates the printer for tests. All mutable printer state (heaters, fans, position, job,
 * history, uploads, sessions) is guarded by the single `lock` object, which the websocket handler,
 * the upload route and the once-a-second ticker coroutine all take before reading or changing it.
 * Each websocket connection gets its own unbounded channel, drained by a sender coroutine, so a
 * command reply goes only to the connection that asked, while `broadcast` copies the session list
 * under the lock and pushes the status to every connection. Each tick moves every heater about 39%
 * of the way to its goal (1 - e^-0.5 for one second), advances a printing job, turns PAUSING into
 * PAUSED or STOPPING into STOPPED, and copies finished or stopped jobs into the history. `start()`
 * must run before `url`, `udpPort` or `close()` are used, because the servers and the socket are
 * lateinit; `close()` also deletes the temporary storage folder.
 */
package stubs.centauri

import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.content.PartData
import io.ktor.http.content.forEachPart
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.install
import io.ktor.server.cio.CIO
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.embeddedServer
import io.ktor.server.request.receiveMultipart
import io.ktor.server.response.respondBytes
import io.ktor.server.response.respondBytesWriter
import io.ktor.server.response.respondText
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.routing
import io.ktor.server.websocket.WebSockets
import io.ktor.server.websocket.webSocket
import io.ktor.utils.io.jvm.javaio.toInputStream
import io.ktor.websocket.Frame
import io.ktor.websocket.readText
import java.io.Closeable
import java.io.File
import java.io.RandomAccessFile
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.nio.file.Files
import java.security.MessageDigest
import java.util.Base64
import java.util.UUID
import kotlin.concurrent.thread
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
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
 * STAND-IN for an Elegoo Centauri printer (SDCP over a websocket plus HTTP), not the real
 * firmware. It listens on 127.0.0.1: HTTP and the websocket on [port] (constructor or system
 * property `stubs.centauri.port`, 0 = a free port), the UDP discovery answer on [discoveryPort]
 * (`stubs.centauri.discoveryPort`, 0 = a free port; the real printer uses 3000), the webcam on
 * [webcamPort] (`stubs.centauri.webcamPort`, default 3031 as the app asks there).
 *
 * Websocket `/websocket`: requests `{Id, Topic: "device/<id>/request", Data: {Cmd, RequestID,
 * Data}}` are answered on `sdcp/response/<id>`; the status and the attributes are pushed on
 * `sdcp/status/<id>` and `sdcp/attributes/<id>` (Cmd 0 and 1 ask for them, the status also goes
 * out every second). HTTP: `GET /` (web page), `POST /uploadFile/upload` (chunked multipart
 * upload checked by MD5), `GET /local/<file>` (download), `GET /thumbnail/<file>.png` (the PNG
 * embedded in the G-code's thumbnail comment). Webcam: `GET /video`, an MJPEG stream once
 * SetWebcam (Cmd 386) switched it on with Enable 1, else 503.
 *
 * Real state: files in a temp folder, temperatures moving towards targets set by Cmd 403, fans,
 * light and speed, a tool head moved and homed by Cmd 401/402, a print started by Cmd 128 (which
 * keeps the start options it was given) that progresses layer by layer, moving the head along the
 * file's X/Y moves, and can be paused (129), resumed (131) and stopped (130), and a print history.
 */
class CentauriStandIn(
    private val port: Int = Integer.getInteger("stubs.centauri.port", 0),
    private val discoveryPort: Int = Integer.getInteger("stubs.centauri.discoveryPort", 0),
    private val webcamPort: Int = Integer.getInteger("stubs.centauri.webcamPort", 3031),
    private val printSeconds: Double = 20.0,
) : Closeable {

    private class Heater(var temperature: Double = 25.0, var target: Int = 0)

    private class Job(val taskId: String, val path: String, val totalLayers: Int, val beginTime: Long) {
        var options = JsonObject(emptyMap())
        var progress = 0.0
        var endTime: Long? = null
        var status = 0
    }

    private class Upload(val file: File, val total: Long, val md5: String)

    private val json = Json
    private val lock = Any()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private lateinit var server: EmbeddedServer<*, *>
    private lateinit var udp: DatagramSocket
    private lateinit var webcam: EmbeddedServer<*, *>
    private val sessions = mutableListOf<Channel<String>>()

    val mainboardId = UUID.randomUUID().toString().replace("-", "").take(16)
    val name = "Centauri Stand-in"

    /** The printer's storage: the app's "/local" folder. */
    val root: File = Files.createTempDirectory("centauri-standin").toFile().canonicalFile
    private val uploads = mutableMapOf<String, Upload>()

    private val bed = Heater()
    private val nozzle = Heater()
    private val box = Heater()
    private val fans = mutableMapOf("ModelFan" to 0, "AuxiliaryFan" to 0, "BoxFan" to 0)
    private var light = 0
    private var speedPct = 100
    private val position = doubleArrayOf(0.0, 0.0, 0.0)
    private val homed = mutableSetOf<Char>()
    /** Status pushes left that report a file transfer (CurrentStatus 2). */
    private var receiving = 0

    private var job: Job? = null
    private val history = mutableListOf<Job>()

    /** The base URL the app connects to, e.g. http://127.0.0.1:40123 */
    lateinit var url: String
        private set

    /** The UDP port the discovery answer listens on. */
    var udpPort = 0
        private set

    fun start(): CentauriStandIn {
        server = embeddedServer(CIO, port = port, host = "127.0.0.1") {
            install(WebSockets)
            routing {
                webSocket("/websocket") {
                    val out = Channel<String>(Channel.UNLIMITED)
                    synchronized(lock) { sessions += out }
                    val sender = launch { for (text in out) send(Frame.Text(text)) }
                    try {
                        for (frame in incoming) {
                            if (frame is Frame.Text) handleMessage(frame.readText(), out)
                        }
                    } finally {
                        synchronized(lock) { sessions -= out }
                        sender.cancel()
                    }
                }
                get("/") { call.respondText("<html><head><title>Elegoo Centauri</title></head><body>$name</body></html>", ContentType.Text.Html) }
                post("/uploadFile/upload") { upload(call) }
                get("/local/{path...}") {
                    val file = fileOf(call.parameters.getAll("path")!!.joinToString("/"))
                    if (file?.isFile == true) call.respondBytes(file.readBytes(), ContentType.Application.OctetStream)
                    else call.respondText("Not found", status = HttpStatusCode.NotFound)
                }
                get("/thumbnail/{name}") {
                    val png = fileOf(call.parameters["name"]!!.removeSuffix(".png"))?.let(::thumbnailOf)
                    if (png != null) call.respondBytes(png, ContentType.Image.PNG)
                    else call.respondText("Not found", status = HttpStatusCode.NotFound)
                }
            }
        }.start(wait = false)
        url = "http://127.0.0.1:${runBlocking { server.engine.resolvedConnectors().first().port }}"
        webcam = embeddedServer(CIO, port = webcamPort, host = "127.0.0.1") { routing { get("/video") { streamWebcam(call) } } }.start(wait = false)
        runBlocking { webcam.engine.resolvedConnectors() }

        udp = DatagramSocket(discoveryPort, InetAddress.getByName("127.0.0.1"))
        udpPort = udp.localPort
        thread(isDaemon = true, name = "centauri-standin-udp") { answerDiscovery() }

        scope.launch {
            while (isActive) {
                delay(TICK_MS)
                val status = synchronized(lock) {
                    tick(TICK_MS / 1000.0)
                    statusMessage()
                }
                broadcast(status)
            }
        }
        return this
    }

    override fun close() {
        scope.cancel()
        udp.close()
        webcam.stop(100, 500)
        server.stop(100, 500)
        root.deleteRecursively()
    }

    // ---------------------------------------------------------------------------------------------
    // SDCP over the websocket

    private fun handleMessage(text: String, out: Channel<String>) {
        val data = json.parseToJsonElement(text).jsonObject["Data"]?.jsonObject ?: return
        val cmd = data["Cmd"]?.jsonPrimitive?.intOrNull ?: return
        val params = data["Data"] as? JsonObject ?: JsonObject(emptyMap())
        val (result, pushes) = synchronized(lock) {
            val result = try {
                command(cmd, params)
            } catch (e: SdcpException) {
                buildJsonObject { put("Ack", e.ack) }
            }
            val pushes = when (cmd) {
                CMD_STATUS -> listOf(statusMessage())
                CMD_ATTRIBUTES -> listOf(attributesMessage())
                else -> emptyList()
            }
            result to pushes
        }
        out.trySend(envelope("sdcp/response/$mainboardId") {
            putJsonObject("Data") {
                put("Cmd", cmd)
                put("Data", result)
                put("RequestID", data["RequestID"] ?: JsonPrimitive(""))
                put("MainboardID", mainboardId)
                put("TimeStamp", System.currentTimeMillis() / 1000)
            }
        })
        pushes.forEach { out.trySend(it) }
    }

    private class SdcpException(val ack: Int) : Exception()

    private fun ack(block: kotlinx.serialization.json.JsonObjectBuilder.() -> Unit = {}) = buildJsonObject {
        put("Ack", 0)
        block()
    }

    private fun command(cmd: Int, params: JsonObject): JsonObject = when (cmd) {
        CMD_STATUS, CMD_ATTRIBUTES, CMD_TIMELAPSE_EXPORT -> ack()
        CMD_WEBCAM -> ack().also { webcamOn = params.int("Enable") == 1 }
        CMD_START -> {
            val path = params.string("Filename") ?: throw SdcpException(1)
            if (job.isActive()) throw SdcpException(ACK_BUSY)
            val file = fileOf(path) ?: throw SdcpException(ACK_NOT_FOUND)
            if (!file.isFile) throw SdcpException(ACK_NOT_FOUND)
            startPrint(file)
            keepStartOptions(params)
            ack()
        }
        CMD_PAUSE -> ack().also { job?.takeIf { it.status == PRINTING }?.status = PAUSING }
        CMD_STOP -> ack().also { job?.takeIf { it.isActive() }?.status = STOPPING }
        CMD_CONTINUE -> ack().also { job?.takeIf { it.status == PAUSED }?.status = PRINTING }
        CMD_LIST_FILES -> {
            val dir = fileOf(params.string("Url") ?: "/local") ?: throw SdcpException(ACK_NOT_FOUND)
            ack {
                putJsonArray("FileList") {
                    dir.listFiles().orEmpty().filter { it.isFile }.sortedBy { it.name }.forEach { file ->
                        add(buildJsonObject {
                            put("name", "/local/" + file.relativeTo(root).invariantSeparatorsPath)
                            put("type", 1)
                            put("CreateTime", file.lastModified() / 1000)
                            put("FileSize", file.length())
                            put("TotalLayers", layersOf(file))
                        })
                    }
                }
            }
        }
        CMD_DELETE -> {
            val names = (params["FileList"]?.jsonArray.orEmpty() + params["FolderList"]?.jsonArray.orEmpty()).map { it.jsonPrimitive.content }
            names.forEach { name ->
                val file = fileOf(name) ?: throw SdcpException(ACK_NOT_FOUND)
                if (job.isActive() && job?.path == file.path) throw SdcpException(ACK_BUSY)
                if (!file.deleteRecursively() || file.exists()) throw SdcpException(ACK_NOT_FOUND)
            }
            ack()
        }
        CMD_FILE_INFO -> {
            val file = fileOf(params.string("Url") ?: "") ?: throw SdcpException(ACK_NOT_FOUND)
            if (!file.isFile) throw SdcpException(ACK_NOT_FOUND)
            val thumbnail = if (thumbnailOf(file) != null) "$url/thumbnail/${file.relativeTo(root).invariantSeparatorsPath}.png" else "$url/thumbnail/(null)"
            ack {
                putJsonObject("FileInfo") {
                    put("Thumbnail", thumbnail)
                    put("EstTime", (printSeconds).toInt())
                }
            }
        }
        CMD_TERMINATE_UPLOAD -> ack().also {
            params.string("Uuid")?.let { uploads.remove(it)?.file?.delete() }
            receiving = 0
        }
        CMD_MOVE -> {
            val axis = params.string("Axis")?.lowercase()?.singleOrNull() ?: throw SdcpException(1)
            val step = params["Step"]?.jsonPrimitive?.content?.toDoubleOrNull() ?: throw SdcpException(1)
            val index = "xyz".indexOf(axis).takeIf { it >= 0 } ?: throw SdcpException(1)
            position[index] = (position[index] + step).coerceIn(0.0, BUILD_SIZE)
            ack()
        }
        CMD_HOME -> {
            val axes = params.string("Axis")?.lowercase()?.ifEmpty { "xyz" } ?: "xyz"
            axes.forEach { axis -> "xyz".indexOf(axis).takeIf { it >= 0 }?.let { position[it] = 0.0; homed += axis } }
            ack()
        }
        CMD_SET_VALUES -> {
            params.int("TempTargetHotbed")?.let { bed.target = it.coerceIn(0, 110) }
            params.int("TempTargetNozzle")?.let { nozzle.target = it.coerceIn(0, 300) }
            params.int("TempTargetBox")?.let { box.target = it.coerceIn(0, 60) }
            params.int("PrintSpeedPct")?.let { speedPct = it.coerceIn(10, 200) }
            (params["TargetFanSpeed"] as? JsonObject)?.forEach { (fan, value) ->
                if (fan in fans) fans[fan] = value.jsonPrimitive.content.toDouble().toInt().coerceIn(0, 100)
            }
            (params["LightStatus"] as? JsonObject)?.int("SecondLight")?.let { light = if (it != 0) 1 else 0 }
            ack()
        }
        CMD_HISTORY -> ack { putJsonArray("HistoryData") { history.forEach { add(JsonPrimitive(it.taskId)) } } }
        CMD_HISTORY_DETAILS -> {
            val ids = params["Id"]?.jsonArray.orEmpty().map { it.jsonPrimitive.content }.toSet()
            ack {
                putJsonArray("HistoryDetailList") {
                    history.filter { it.taskId in ids }.forEach { job ->
                        add(buildJsonObject {
                            put("TaskName", job.path)
                            put("TaskId", job.taskId)
                            put("BeginTime", job.beginTime)
                            put("EndTime", job.endTime)
                            put("TaskStatus", job.status)
                            put("AlreadyPrintLayer", (job.progress * job.totalLayers).toInt())
                            put("TimeLapseVideoStatus", 0)
                        })
                    }
                }
            }
        }
        else -> throw SdcpException(ACK_UNKNOWN)
    }

    private fun envelope(topic: String, block: kotlinx.serialization.json.JsonObjectBuilder.() -> Unit) = buildJsonObject {
        put("Id", UUID.randomUUID().toString())
        put("Topic", topic)
        block()
    }.toString()

    private fun broadcast(text: String) = synchronized(lock) { sessions.toList() }.forEach { it.trySend(text) }

    private fun statusMessage() = envelope("sdcp/status/$mainboardId") {
        put("MainboardID", mainboardId)
        put("TimeStamp", System.currentTimeMillis() / 1000)
        putJsonObject("Status") {
            putJsonArray("CurrentStatus") {
                add(JsonPrimitive(if (job.isActive()) 1 else if (receiving > 0) 2 else 0))
            }
            put("TempOfHotbed", bed.temperature)
            put("TempOfNozzle", nozzle.temperature)
            put("TempOfBox", box.temperature)
            put("TempTargetHotbed", bed.target)
            put("TempTargetNozzle", nozzle.target)
            put("TempTargetBox", box.target)
            put("CurrenCoord", position.joinToString(",") { "%.2f".format(java.util.Locale.ROOT, it) })
            putJsonObject("CurrentFanSpeed") { fans.forEach { (fan, speed) -> put(fan, speed) } }
            putJsonObject("LightStatus") { put("SecondLight", light) }
            put("ZOffset", 0.0)
            putJsonObject("PrintInfo") {
                val job = job
                put("Status", job?.status ?: IDLE)
                put("CurrentLayer", job?.let { currentLayer(it) } ?: 0)
                put("TotalLayer", job?.totalLayers ?: 0)
                put("CurrentTicks", job?.let { it.progress * printSeconds } ?: 0.0)
                put("TotalTicks", if (job != null) printSeconds else 0.0)
                put("Filename", job?.path?.removePrefix("/local/") ?: "")
                put("TaskId", job?.taskId ?: "")
                put("PrintSpeedPct", speedPct)
                put("Progress", job?.let { (it.progress * 100).toInt() } ?: 0)
            }
        }
    }

    private fun attributesMessage() = envelope("sdcp/attributes/$mainboardId") {
        put("MainboardID", mainboardId)
        put("TimeStamp", System.currentTimeMillis() / 1000)
        putJsonObject("Attributes") {
            put("Name", name)
            put("MachineName", MACHINE_NAME)
            put("BrandName", "ELEGOO")
            put("ProtocolVersion", "V3.0.0")
            put("FirmwareVersion", FIRMWARE)
            put("XYZsize", "256x256x256")
            put("MainboardIP", "127.0.0.1")
            put("MainboardMAC", MAC)
            put("MainboardID", mainboardId)
            put("RemainingMemory", root.usableSpace)
            putJsonObject("DevicesStatus") {
                put("XMotorStatus", if ('x' in homed) 1 else 0)
                put("YMotorStatus", if ('y' in homed) 1 else 0)
                put("ZMotorStatus", if ('z' in homed) 1 else 0)
            }
        }
    }

    // ---------------------------------------------------------------------------------------------
    // The printer

    private fun tick(seconds: Double) {
        if (uploads.isEmpty() && receiving > 0) receiving--
        listOf(bed, nozzle, box).forEach { h ->
            val goal = if (h.target > 0) h.target.toDouble() else AMBIENT
            h.temperature += (goal - h.temperature) * (1 - Math.exp(-seconds / 2.0))
        }
        val job = job ?: return
        when (job.status) {
            PRINTING -> {
                job.progress = (job.progress + seconds * speedPct / 100.0 / printSeconds).coerceAtMost(1.0)
                position[2] = job.progress * job.totalLayers * LAYER_HEIGHT
                currentMove(job)?.let { position[0] = it.x; position[1] = it.y }
                if (job.progress >= 1.0) finish(job, COMPLETE)
            }
            PAUSING -> job.status = PAUSED
            STOPPING -> finish(job, STOPPED)
        }
    }

    private fun startPrint(file: File) {
        // Targets from the file's first heater commands, as the firmware runs them first
        file.useLines { lines ->
            lines.take(500).forEach { line ->
                val value = Regex("S(\\d+)").find(line)?.groupValues?.get(1)?.toInt() ?: return@forEach
                when (line.substringBefore(' ')) {
                    "M104", "M109" -> nozzle.target = value
                    "M140", "M190" -> bed.target = value
                }
            }
        }
        job = Job(UUID.randomUUID().toString(), "/local/" + file.relativeTo(root).invariantSeparatorsPath, layersOf(file), System.currentTimeMillis() / 1000)
            .apply { status = PRINTING }
        moves = movesOf(file)
    }

    /** The start options (timelapse `Tlp_Switch`, leveling, platform) the print was started with. */
    private fun keepStartOptions(params: JsonObject) {
        job?.options = params
    }

    /** The options of the current or last print, empty before the first. */
    val jobOptions: JsonObject get() = synchronized(lock) { job?.options ?: JsonObject(emptyMap()) }

    private fun finish(job: Job, status: Int) {
        job.status = status
        job.endTime = System.currentTimeMillis() / 1000
        history += Job(job.taskId, job.path, job.totalLayers, job.beginTime).also {
            it.progress = job.progress
            it.endTime = job.endTime
            // The app counts task status 1 as a success
            it.status = if (status == COMPLETE) 1 else status
        }
        nozzle.target = 0
        bed.target = 0
    }

    private fun Job?.isActive() = this != null && status in listOf(PRINTING, PAUSING, PAUSED, STOPPING)

    private fun layersOf(file: File) = file.useLines { lines ->
        lines.count { it.startsWith(";LAYER_CHANGE") || it.startsWith(";LAYER:") }
    }.coerceAtLeast(1)

    /** The PNG in the G-code's "; thumbnail begin" block, if it has one. */
    private fun thumbnailOf(file: File): ByteArray? {
        if (!file.isFile) return null
        val base64 = file.useLines { lines ->
            lines.dropWhile { !it.startsWith("; thumbnail begin") }.drop(1)
                .takeWhile { !it.startsWith("; thumbnail end") }
                .joinToString("") { it.removePrefix(";").trim() }
        }
        return base64.takeIf { it.isNotEmpty() }?.let { runCatching { Base64.getDecoder().decode(it) }.getOrNull() }
    }

    /** "/local/a.gcode", "local/a.gcode" and "a.gcode" name the same file; nothing outside the root. */
    private fun fileOf(path: String): File? {
        val relative = path.removePrefix("/").removePrefix("local").removePrefix("/")
        return File(root, relative).canonicalFile.takeIf { it.path.startsWith(root.path) }
    }

    private suspend fun upload(call: ApplicationCall) {
        val fields = mutableMapOf<String, String>()
        var bytes: ByteArray? = null
        var fileName: String? = null
        call.receiveMultipart().forEachPart { part ->
            when (part) {
                is PartData.FormItem -> fields[part.name ?: ""] = part.value
                is PartData.FileItem -> {
                    fileName = part.originalFileName
                    bytes = part.provider().toInputStream().readBytes()
                }
                else -> Unit
            }
            part.dispose()
        }
        val uuid = fields["Uuid"]
        val chunk = bytes
        val name = fileName
        val offset = fields["Offset"]?.toLongOrNull()
        val total = fields["TotalSize"]?.toLongOrNull()
        val md5 = fields["S-File-MD5"]
        if (uuid == null || chunk == null || name == null || offset == null || total == null || md5 == null) {
            return call.respondText("""{"code":"100001","messages":"missing fields","success":false}""", ContentType.Application.Json, HttpStatusCode.BadRequest)
        }
        val error = synchronized(lock) {
            if (job.isActive()) return@synchronized "printer busy"
            receiving = 2
            val upload = uploads.getOrPut(uuid) { Upload(File(root, ".$uuid.part"), total, md5) }
            RandomAccessFile(upload.file, "rw").use { it.seek(offset); it.write(chunk) }
            if (fields["Check"] != "1") return@synchronized null
            uploads.remove(uuid)
            val target = fileOf(name) ?: return@synchronized "invalid name"
            val actual = MessageDigest.getInstance("MD5").digest(upload.file.readBytes()).joinToString("") { "%02x".format(it) }
            when {
                upload.file.length() != upload.total -> "size mismatch".also { upload.file.delete() }
                !actual.equals(upload.md5, ignoreCase = true) -> "md5 mismatch".also { upload.file.delete() }
                else -> null.also { upload.file.renameTo(target) }
            }
        }
        if (error == null) {
            call.respondText("""{"code":"000000","messages":null,"data":{"uuid":"$uuid","offset":${offset + chunk.size}},"success":true}""", ContentType.Application.Json)
        } else {
            call.respondText("""{"code":"100002","messages":"$error","success":false}""", ContentType.Application.Json, HttpStatusCode.InternalServerError)
        }
    }

    private fun answerDiscovery() {
        val buffer = ByteArray(1024)
        while (!udp.isClosed) {
            val packet = DatagramPacket(buffer, buffer.size)
            try {
                udp.receive(packet)
            } catch (e: Exception) {
                return
            }
            if (packet.data.decodeToString(0, packet.length).trim() != "M99999") continue
            val answer = buildJsonObject {
                put("Id", UUID.randomUUID().toString())
                putJsonObject("Data") {
                    put("Name", name)
                    put("MachineName", MACHINE_NAME)
                    put("BrandName", "ELEGOO")
                    put("MainboardIP", "127.0.0.1")
                    put("MainboardID", mainboardId)
                    put("ProtocolVersion", "V3.0.0")
                    put("FirmwareVersion", FIRMWARE)
                }
            }.toString().encodeToByteArray()
            runCatching { udp.send(DatagramPacket(answer, answer.size, packet.socketAddress)) }
        }
    }

    // ---------------------------------------------------------------------------------------------
    // The webcam: an MJPEG stream, 10 frames a second, while switched on; each frame drawn from the
    // printer: its left half red, greener the hotter the nozzle, its right half blue

    /** Whether SetWebcam switched the webcam on. */
    @Volatile var webcamOn = false
        private set

    private suspend fun streamWebcam(call: ApplicationCall) {
        if (!webcamOn) return call.respondText("Webcam off", status = HttpStatusCode.ServiceUnavailable)
        call.respondBytesWriter(MjpegContentType) { writeMjpeg({ webcamOn }) { webcamFrame() } }
    }

    private fun webcamFrame() = webcamFrame(synchronized(lock) { nozzle.temperature }, 300.0)

    private fun JsonObject.string(key: String) = (this[key] as? JsonPrimitive)?.content
    private fun JsonObject.int(key: String) = (this[key] as? JsonPrimitive)?.content?.toDoubleOrNull()?.toInt()
    private fun JsonArray?.orEmpty(): List<JsonElement> = this ?: emptyList()
    // ---------------------------------------------------------------------------------------------
    // The head along the file: a print goes through the file's X/Y moves at the pace of its
    // progress, and its layer (counted from 1) is the one of the move it is at

    private class Move(val layer: Int, val x: Double, val y: Double)

    private var moves: List<Move> = emptyList()

    private fun movesOf(file: File): List<Move> {
        var layer = -1
        var x = 0.0
        var y = 0.0
        return file.useLines { lines ->
            lines.mapNotNull { line ->
                if (line.startsWith(";LAYER_CHANGE") || line.startsWith(";LAYER:")) layer++
                val words = line.substringBefore(';').trim().split(Regex("\\s+"))
                if (words.first().uppercase() !in listOf("G0", "G1")) return@mapNotNull null
                words.forEach { word ->
                    when (word.firstOrNull()?.uppercaseChar()) {
                        'X' -> x = word.drop(1).toDoubleOrNull() ?: x
                        'Y' -> y = word.drop(1).toDoubleOrNull() ?: y
                    }
                }
                Move(layer.coerceAtLeast(0), x, y)
            }.toList()
        }
    }

    private fun currentMove(job: Job) = moves.getOrNull((job.progress * moves.size).toInt().coerceAtMost(moves.size - 1))

    private fun currentLayer(job: Job) = currentMove(job)?.let { it.layer + 1 } ?: ((job.progress * job.totalLayers).toInt() + 1).coerceAtMost(job.totalLayers)

    private companion object {
        const val TICK_MS = 1000L
        const val AMBIENT = 25.0
        const val BUILD_SIZE = 256.0
        const val LAYER_HEIGHT = 0.2
        const val MACHINE_NAME = "Centauri Carbon"
        const val FIRMWARE = "V1.1.29"
        const val MAC = "02:00:00:00:c1:01"

        const val CMD_STATUS = 0
        const val CMD_ATTRIBUTES = 1
        const val CMD_START = 128
        const val CMD_PAUSE = 129
        const val CMD_STOP = 130
        const val CMD_CONTINUE = 131
        const val CMD_TERMINATE_UPLOAD = 255
        const val CMD_LIST_FILES = 258
        const val CMD_DELETE = 259
        const val CMD_FILE_INFO = 260
        const val CMD_HISTORY = 320
        const val CMD_HISTORY_DETAILS = 321
        const val CMD_TIMELAPSE_EXPORT = 323
        const val CMD_WEBCAM = 386
        const val CMD_MOVE = 401
        const val CMD_HOME = 402
        const val CMD_SET_VALUES = 403

        const val ACK_BUSY = 1
        const val ACK_NOT_FOUND = 2
        const val ACK_UNKNOWN = 3

        // PrintInfo.Status codes
        const val IDLE = 0
        const val PAUSING = 5
        const val PAUSED = 6
        const val STOPPING = 7
        const val STOPPED = 8
        const val COMPLETE = 9
        const val PRINTING = 13
    }
}
