/*
 * Stand-in for an OctoPrint server (plain, with the PSU control, Tasmota, filament manager, Octolapse, ngrok and app keys plugins), for tests and the launcher.
 * Serves on 127.0.0.1 (port from the system property "stubs.octoprint.port", 0 picks a free one)
 * the REST endpoints the OctoPrint engine calls and the SockJS XHR endpoints its push transport
 * polls. State is real: targets set by tool/bed commands, the temperatures move towards them; files
 * live in a temp folder; a selected file prints, advancing 5% a second (its bytes read, filepos, with it), and can be paused, resumed
 * and cancelled, after Octolapse's snapshot plan for it (a plan per layer of the file, pushed as
 * SockJS plugin messages) is accepted; the PSU switch, one Tasmota plug
 * the spools selected per tool and the timelapse configuration hold their state. Apps ask for an API key through the app keys
 * flow; a request stays pending until decided with POST /plugin/appkeys/decision/{token}
 * {"decision": true|false} (sent with [apiKey]), then the granted key is accepted like [apiKey].
 * The ngrok plugin pushes the tunnel set as [ngrokTunnel].
 * The companion plugin, when given a [companionVersion], is listed in the settings and keeps the
 * apps that register for notifications (POST /api/plugin/octoapp) in [companionRegistrations].
 * G-code sent comes back in the pushed terminal logs as "Send:" and "Recv: ok" lines.
 * Its settings name the classic webcam served at /webcam/ (an MJPEG stream and snapshots, drawn
 * from the hotend's heat), two temperature profiles, a terminal filter, a name and a colour.
 * Its discovery plugin answers SSDP searches on 127.0.0.1:1900 (when that port is free) with its
 * USN ([uuid]), name and address.
 */
package stubs.octoprint

import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.content.PartData
import io.ktor.http.content.forEachPart
import io.ktor.server.application.ApplicationCall
import io.ktor.server.cio.CIO
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.embeddedServer
import io.ktor.server.request.receiveMultipart
import io.ktor.server.request.receiveText
import io.ktor.server.response.respond
import io.ktor.server.response.respondBytes
import io.ktor.server.response.respondBytesWriter
import io.ktor.server.response.respondText
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.patch
import io.ktor.server.routing.post
import io.ktor.server.routing.routing
import io.ktor.utils.io.toByteArray
import java.io.File
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.nio.file.Files
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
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
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.floatOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject
import stubs.webcam.MjpegContentType
import stubs.webcam.webcamFrame
import stubs.webcam.writeMjpeg

/**
 * Request handlers, the one-second tick and the Octolapse coroutine change the printer's fields
 * inside `lock`. Pushes reach a client only through its session's unbounded channel, which the
 * SockJS XHR poll drains, and only once that session has sent its auth frame.
 */
class OctoPrintStandIn(private val port: Int = System.getProperty("stubs.octoprint.port", "0").toInt()) {

    private class Temperature(var actual: Float, var target: Float, var offset: Float = 0f)
    private class Session(val messages: Channel<JsonObject> = Channel(Channel.UNLIMITED), var open: Boolean = false, var authed: Boolean = false)

    val apiKey = UUID.randomUUID().toString()
    val folder: File = Files.createTempDirectory("octoprint-stand-in").toFile()
    private val lock = Any()
    private val temperatures = linkedMapOf("tool0" to Temperature(21f, 0f), "bed" to Temperature(21f, 0f))
    private var psuOn = false
    private var tasmotaOn = false
    private val spools = listOf("1" to "PLA black", "2" to "PETG clear")
    private val selectedSpools = ConcurrentHashMap<Int, String>()
    private val appKeyRequests = ConcurrentHashMap<String, String>()
    private val appKeys = ConcurrentHashMap.newKeySet<String>()
    /** Tokens of app-key requests waiting for a decision (what OctoPrint's web interface lists). */
    val pendingAppKeyRequests get() = appKeyRequests.filterValues { it.startsWith("pending:") }.keys
    private var selected: File? = null
    private var state = "Operational"
    private var completion = 0f
    private var printTime = 0L
    private var snapshotPlanJob: String? = null
    private var timelapseConfig = buildJsonObject { put("type", "off") }
    private val logs = mutableListOf<String>()
    private val sessions = ConcurrentHashMap<String, Session>()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private var server: EmbeddedServer<*, *>? = null
    private var ssdp: DatagramSocket? = null
    /** The instance's UUID, its USN in SSDP answers. */
    private val uuid = UUID.randomUUID().toString()

    /**
     * Starts the server and the printer's clock; returns the base URL.
     */
    fun start(): String {
        val server = embeddedServer(CIO, port = port, host = "127.0.0.1") { routing { routes() } }.start(wait = false)
        this.server = server
        scope.launch {
            while (isActive) {
                delay(1000)
                tick()
            }
        }
        val actualPort = runBlocking { server.engine.resolvedConnectors().first().port }
        ssdp = runCatching { DatagramSocket(1900, InetAddress.getByName("127.0.0.1")) }.getOrNull()
        ssdp?.let { socket -> thread(isDaemon = true, name = "octoprint-stand-in-ssdp") { answerSearches(socket, actualPort) } }
        return "http://127.0.0.1:$actualPort"
    }

    fun stop() {
        scope.cancel()
        server?.stop(100, 500)
        ssdp?.close()
        folder.deleteRecursively()
    }

    private fun answerSearches(socket: DatagramSocket, port: Int) {
        val buffer = ByteArray(1024)
        while (!socket.isClosed) {
            val packet = DatagramPacket(buffer, buffer.size)
            if (runCatching { socket.receive(packet) }.isFailure) return
            if (!packet.data.decodeToString(0, packet.length).startsWith("M-SEARCH")) continue
            // LOCATION names the server's root here, where OctoPrint's discovery plugin points it
            // at a device description document that the plugin serves.
            val answer = ("HTTP/1.1 200 OK\r\nLOCATION: http://127.0.0.1:$port/\r\nSERVER: Linux UPnP/1.0 OctoPrint/1.10.0\r\n" +
                "ST: upnp:rootdevice\r\nUSN: uuid:$uuid::upnp:rootdevice\r\n\r\n").encodeToByteArray()
            runCatching { socket.send(DatagramPacket(answer, answer.size, packet.socketAddress)) }
        }
    }

    private fun tick() = synchronized(lock) {
        temperatures.values.forEach { t ->
            val goal = if (t.target > 0) t.target else 21f
            t.actual += (goal - t.actual).coerceIn(-10f, 10f)
        }
        if (state == "Printing") {
            printTime++
            completion = (completion + 5f).coerceAtMost(100f)
            if (completion >= 100f) state = "Operational"
        }
        val current = buildJsonObject { put("current", currentJson()) }
        sessions.values.filter { it.authed }.forEach { it.messages.trySend(current) }
    }

    private fun io.ktor.server.routing.Routing.routes() {
        get("/api/version") { call.json(buildJsonObject { put("api", "0.1"); put("server", "1.10.0"); put("text", "OctoPrint 1.10.0") }) }
        post("/api/login") {
            if (!call.authorized()) return@post call.respond(HttpStatusCode.Forbidden)
            call.json(buildJsonObject { put("name", "stand-in"); put("session", UUID.randomUUID().toString()); put("admin", true) })
        }
        get("/api/settings") {
            call.json(buildJsonObject {
                // The classic webcam's settings, pointing at the stream and snapshots served at /webcam/
                putJsonObject("webcam") {
                    put("webcams", buildJsonArray {
                        add(buildJsonObject {
                            put("name", "classic"); put("displayName", "Classic Webcam"); put("provider", "classicwebcam"); put("canSnapshot", true)
                            putJsonObject("extras") { put("stream", "/webcam/?action=stream"); put("streamRatio", "16:9") }
                            putJsonObject("compat") { put("snapshot", "/webcam/?action=snapshot") }
                        })
                    })
                }
                putJsonObject("temperature") {
                    put("profiles", buildJsonArray {
                        add(buildJsonObject { put("name", "ABS"); put("extruder", 210); put("bed", 100) })
                        add(buildJsonObject { put("name", "PLA"); put("extruder", 180); put("bed", 60) })
                    })
                }
                put("terminalFilters", buildJsonArray {
                    add(buildJsonObject { put("name", "Suppress temperature messages"); put("regex", "(Send: (N\\d+\\s+)?M105)|(Recv:\\s+(ok\\s+([PBN]\\d+\\s+)*)?([BCLPR]|T\\d*):-?\\d+)") })
                })
                putJsonObject("appearance") { put("name", "Stand-in printer"); put("color", "green") }
                putJsonObject("plugins") {
                    putJsonObject("psucontrol") { put("sensingMethod", "INTERNAL") }
                    putJsonObject("filamentmanager") { put("enableOdometer", true) }
                    putJsonObject("octolapse") { put("enabled", true) }
                    putJsonObject("ngrok") { put("region", "eu") }
                    companionVersion?.let { version -> putJsonObject("octoapp") { put("version", version); put("encryptionKey", "stand-in-key") } }
                    putJsonObject("tasmota") { put("arrSmartplugs", buildJsonArray { add(buildJsonObject { put("ip", "plug1"); put("idx", "1"); put("label", "Lamp") }) }) }
                }
            })
        }
        webcamRoutes()
        get("/api/currentuser") {
            call.json(buildJsonObject {
                put("name", if (call.authorized()) "stand-in" else null)
                put("groups", buildJsonArray { add(JsonPrimitive(if (call.authorized()) "admins" else "guests")) })
                put("permissions", buildJsonArray { if (call.authorized()) add(JsonPrimitive("SYSTEM")) })
            })
        }
        get("/api/printerprofiles") {
            call.json(buildJsonObject {
                putJsonObject("profiles") {
                    putJsonObject("_default") {
                        put("id", "_default"); put("name", "Stand-in"); put("current", true); put("default", true); put("heatedBed", true)
                        putJsonObject("volume") { put("width", 200); put("depth", 200); put("height", 200); put("origin", "lowerleft"); put("formFactor", "rectangular") }
                        putJsonObject("extruder") { put("count", temperatures.keys.count { it.startsWith("tool") }); put("nozzleDiameter", 0.4) }
                    }
                }
            })
        }
        get("/api/system/info") {
            call.json(buildJsonObject { putJsonObject("systeminfo") { put("systeminfo.generated", System.currentTimeMillis() / 1000); put("octoprint.safe_mode", false) } })
        }
        get("/api/system/commands") { call.json(buildJsonObject { put("core", JsonArray(emptyList())); put("custom", JsonArray(emptyList())) }) }
        get("/api/timelapse") { call.json(timelapseJson()) }
        post("/api/timelapse") {
            val body = Json.parseToJsonElement(call.receiveText()).jsonObject
            synchronized(lock) { timelapseConfig = JsonObject(body.filterKeys { it in listOf("type", "postRoll", "interval", "fps") }) }
            call.json(timelapseJson())
        }
        get("/api/printer") { call.json(synchronized(lock) { buildJsonObject { put("state", stateJson()); put("temperature", temperaturesJson()) } }) }
        post("/api/printer/{component}") {
            val body = Json.parseToJsonElement(call.receiveText()).jsonObject
            val component = call.parameters["component"]!!
            val command = body["command"]?.jsonPrimitive?.content
            val known = synchronized(lock) {
                when {
                    // An unknown tool id is skipped and a non-numeric target becomes 0, where
                    // OctoPrint answers 400 for either.
                    component == "tool" && command == "target" -> body["targets"]!!.jsonObject.forEach { (id, v) -> temperatures[id]?.target = v.jsonPrimitive.floatOrNull ?: 0f }
                    component == "tool" && command == "offset" -> body["offsets"]!!.jsonObject.forEach { (id, v) -> temperatures[id]?.offset = v.jsonPrimitive.floatOrNull ?: 0f }
                    component == "bed" && command == "target" -> temperatures.getValue("bed").target = body["target"]!!.jsonPrimitive.floatOrNull ?: 0f
                    component == "bed" && command == "offset" -> temperatures.getValue("bed").offset = body["offset"]!!.jsonPrimitive.floatOrNull ?: 0f
                    // G-code is echoed to the terminal as it is sent, each line acknowledged
                    component == "command" -> (body["commands"]?.jsonArray?.map { it.jsonPrimitive.content } ?: listOfNotNull(command))
                        .forEach { logs += listOf("Send: $it", "Recv: ok") }
                    // Any other tool, bed or printhead command (jog, home, extrude or one
                    // OctoPrint does not know) is accepted with 204 and does nothing. OctoPrint
                    // acts on the commands it knows and answers 400 for an unknown one.
                    component in listOf("tool", "bed", "printhead", "command") -> Unit
                    else -> return@synchronized false
                }
                true
            }
            call.respond(if (known) HttpStatusCode.NoContent else HttpStatusCode.BadRequest)
        }
        get("/api/job") { call.json(synchronized(lock) { buildJsonObject { put("state", state); put("job", jobJson()); put("progress", progressJson()) } }) }
        post("/api/job") {
            val body = Json.parseToJsonElement(call.receiveText()).jsonObject
            val ok = synchronized(lock) {
                when (body["command"]?.jsonPrimitive?.content) {
                    "start" -> (selected != null && state == "Operational").also { if (it) startPrint() }
                    "pause" -> (state == "Printing" || state == "Paused").also {
                        if (it) state = when (body["action"]?.jsonPrimitive?.content ?: "toggle") {
                            "pause" -> "Paused"
                            "resume" -> "Printing"
                            else -> if (state == "Printing") "Paused" else "Printing"
                        }
                    }
                    "cancel" -> (state == "Printing" || state == "Paused").also { if (it) { state = "Operational"; completion = 0f; printTime = 0 } }
                    else -> false
                }
            }
            call.respond(if (ok) HttpStatusCode.NoContent else HttpStatusCode.Conflict)
        }
        get("/api/files/{origin}") {
            // Every origin, sdcard included, lists the one temp folder, and each entry gives
            // origin local; OctoPrint keeps the SD card's files apart from the local ones.
            call.json(buildJsonObject { put("files", JsonArray(folder.children())); put("free", folder.usableSpace) })
        }
        get("/api/files/{origin}/{path...}") {
            val file = call.file() ?: return@get call.respond(HttpStatusCode.NotFound)
            call.json(file.toJson())
        }
        post("/api/files/{origin}") {
            var path = ""
            var upload: Pair<String, ByteArray>? = null
            var newFolder: String? = null
            call.receiveMultipart().forEachPart { part ->
                when (part) {
                    is PartData.FileItem -> upload = (part.originalFileName ?: "upload.gcode") to part.provider().toByteArray()
                    is PartData.FormItem -> when (part.name) {
                        "path" -> path = part.value
                        "foldername" -> newFolder = part.value
                    }
                    else -> Unit
                }
                part.dispose()
            }
            val parent = File(folder, path).canonicalFile.takeIf { it.startsWith(folder.canonicalFile) } ?: return@post call.respond(HttpStatusCode.BadRequest)
            // Any file name is stored, and a request with neither a file nor a folder name still
            // gets 201. OctoPrint refuses a file without a known extension with 415 and a request
            // with neither with 400, and its answer also describes the created file or folder.
            upload?.let { (name, bytes) -> File(parent.apply { mkdirs() }, name).writeBytes(bytes) }
            newFolder?.let { File(parent, it).mkdirs() }
            call.json(buildJsonObject { put("done", true) }, HttpStatusCode.Created)
        }
        post("/api/files/{origin}/{path...}") {
            val file = call.file() ?: return@post call.respond(HttpStatusCode.NotFound)
            val body = Json.parseToJsonElement(call.receiveText()).jsonObject
            val ok = synchronized(lock) {
                when (body["command"]?.jsonPrimitive?.content) {
                    "select" -> (state == "Operational").also {
                        if (it) {
                            selected = file
                            if (body["print"]?.jsonPrimitive?.booleanOrNull == true) startPrint()
                        }
                    }
                    "move", "copy" -> {
                        val target = File(folder, body["destination"]!!.jsonPrimitive.content.trim('/'))
                        val destination = if (target.isDirectory) File(target, file.name) else target
                        if (body["command"]?.jsonPrimitive?.content == "move") file.renameTo(destination) else file.copyRecursively(destination)
                    }
                    else -> false
                }
            }
            // A successful move or copy gets 204 here; OctoPrint answers those with 201 Created.
            call.respond(if (ok) HttpStatusCode.NoContent else HttpStatusCode.Conflict)
        }
        delete("/api/files/{origin}/{path...}") {
            val file = call.file() ?: return@delete call.respond(HttpStatusCode.NotFound)
            if (synchronized(lock) { file == selected && state != "Operational" }) return@delete call.respond(HttpStatusCode.Conflict)
            file.deleteRecursively()
            call.respond(HttpStatusCode.NoContent)
        }
        get("/downloads/files/{origin}/{path...}") {
            val file = call.file()?.takeIf { it.isFile } ?: return@get call.respond(HttpStatusCode.NotFound)
            call.respondBytes(file.readBytes(), ContentType.Application.OctetStream)
        }
        post("/api/plugin/psucontrol") {
            val command = Json.parseToJsonElement(call.receiveText()).jsonObject["command"]?.jsonPrimitive?.content
            synchronized(lock) {
                when (command) {
                    "turnPSUOn" -> psuOn = true
                    "turnPSUOff" -> psuOn = false
                    "togglePSU" -> psuOn = !psuOn
                }
            }
            call.json(buildJsonObject { put("isPSUOn", psuOn) })
        }
        post("/api/plugin/tasmota") {
            val body = Json.parseToJsonElement(call.receiveText()).jsonObject
            if (body["ip"]?.jsonPrimitive?.content != "plug1") return@post call.respond(HttpStatusCode.BadRequest)
            synchronized(lock) {
                when (body["command"]?.jsonPrimitive?.content) {
                    "turnOn" -> tasmotaOn = true
                    "turnOff" -> tasmotaOn = false
                }
            }
            call.json(buildJsonObject { put("ip", "plug1"); put("currentState", if (tasmotaOn) "on" else "off") })
        }
        post("/api/plugin/octoapp") {
            if (companionVersion == null) return@post call.respond(HttpStatusCode.NotFound)
            val body = Json.parseToJsonElement(call.receiveText()).jsonObject
            val token = body["fcmToken"]?.jsonPrimitive?.content
            if (body["command"]?.jsonPrimitive?.content != "registerForNotifications" || token == null) return@post call.respond(HttpStatusCode.BadRequest)
            companionRegistrations[token] = body
            call.respond(HttpStatusCode.NoContent)
        }
        get("/plugin/filamentmanager/spools") {
            call.json(buildJsonObject { put("spools", JsonArray(spools.map { (id, name) -> buildJsonObject { put("id", id); put("name", name) } })) })
        }
        patch("/plugin/filamentmanager/selections/{tool}") {
            val selection = Json.parseToJsonElement(call.receiveText()).jsonObject["selection"]?.jsonObject
            val id = selection?.get("spool")?.jsonObject?.get("id")?.jsonPrimitive?.content
            val tool = call.parameters["tool"]?.toIntOrNull()
            if (tool == null || spools.none { it.first == id }) return@patch call.respond(HttpStatusCode.NotFound)
            selectedSpools[tool] = id!!
            call.json(buildJsonObject { putJsonObject("selection") { put("tool", tool); putJsonObject("spool") { put("id", id) } } })
        }
        get("/plugin/appkeys/probe") { call.respond(HttpStatusCode.NoContent) }
        post("/plugin/appkeys/request") {
            val app = Json.parseToJsonElement(call.receiveText()).jsonObject["app"]?.jsonPrimitive?.content ?: return@post call.respond(HttpStatusCode.BadRequest)
            val token = UUID.randomUUID().toString()
            appKeyRequests[token] = "pending:$app"
            call.json(buildJsonObject { put("app_token", token) }, HttpStatusCode.Created)
        }
        get("/plugin/appkeys/request/{token}") {
            val request = appKeyRequests[call.parameters["token"]!!]
            when {
                request == null -> call.respond(HttpStatusCode.NotFound)
                request.startsWith("pending:") -> call.json(buildJsonObject { }, HttpStatusCode.Accepted)
                else -> call.json(buildJsonObject { put("api_key", request) })
            }
        }
        post("/plugin/appkeys/decision/{token}") {
            if (!call.authorized()) return@post call.respond(HttpStatusCode.Forbidden)
            val token = call.parameters["token"]!!
            if (appKeyRequests[token]?.startsWith("pending:") != true) return@post call.respond(HttpStatusCode.NotFound)
            if (Json.parseToJsonElement(call.receiveText()).jsonObject["decision"]?.jsonPrimitive?.booleanOrNull == true) {
                appKeyRequests[token] = UUID.randomUUID().toString().also { appKeys.add(it) }
            } else {
                appKeyRequests.remove(token)
            }
            call.respond(HttpStatusCode.NoContent)
        }
        post("/plugin/octolapse/{action}") {
            val jobId = Json.parseToJsonElement(call.receiveText()).jsonObject["job_id"]?.jsonPrimitive?.content
            val answer = synchronized(lock) {
                val planned = snapshotPlanJob != null && jobId == snapshotPlanJob
                when (call.parameters["action"]) {
                    "loadSettingsAndState" -> buildJsonObject {
                        snapshotPlanJob?.let { job -> put("snapshot_plan_preview", snapshotPlanPreview(job)) }
                    }
                    "acceptSnapshotPlanPreview" -> if (planned) buildJsonObject { }.also {
                        snapshotPlanJob = null
                        state = "Printing"
                        octolapsePush(buildJsonObject { put("type", "timelapse-start") })
                    } else null
                    "cancelPreprocessing" -> if (planned) buildJsonObject { }.also { snapshotPlanJob = null; state = "Operational" } else null
                    else -> null
                }
            }
            if (answer == null) call.respond(HttpStatusCode.Conflict) else call.json(answer)
        }
        post("/sockjs/{server}/{session}/xhr") {
            val session = sessions.getOrPut(call.parameters["session"]!!) { Session() }
            if (!session.open) {
                session.open = true
                session.messages.trySend(buildJsonObject {
                    putJsonObject("connected") { put("version", "1.10.0"); put("display_version", "1.10.0"); put("config_hash", "stand-in") }
                })
                return@post call.respondText("o\n")
            }
            // After 5 seconds without a message the poll answers with a heartbeat frame, where
            // SockJS servers by default send one every 25 seconds.
            val first = withTimeoutOrNull(5000) { session.messages.receive() } ?: return@post call.respondText("h\n")
            val messages = generateSequence(first) { session.messages.tryReceive().getOrNull() }.toList()
            call.respondText("a" + JsonArray(messages.map { JsonPrimitive(it.toString()) }) + "\n")
        }
        post("/sockjs/{server}/{session}/xhr_send") {
            val session = sessions[call.parameters["session"]!!] ?: return@post call.respond(HttpStatusCode.NotFound)
            Json.parseToJsonElement(call.receiveText()).jsonArray.forEach { frame ->
                val message = Json.parseToJsonElement(frame.jsonPrimitive.content).jsonObject
                if ("auth" in message) {
                    session.authed = true
                    // After auth only the ngrok tunnel is pushed. OctoPrint sends the printer's
                    // history at that point, while here the first current message arrives with the
                    // next tick, up to a second later.
                    ngrokMessage()?.let(session.messages::trySend)
                }
            }
            call.respond(HttpStatusCode.NoContent)
        }
    }

    // ---------------------------------------------------------------------------------------------
    // The webcam at /webcam/, as mjpg-streamer serves it: an MJPEG stream (?action=stream, 10 frames a
    // second) and snapshots (?action=snapshot), each frame drawn from the printer: its left half
    // red, greener the hotter the hotend, its right half blue

    private fun io.ktor.server.routing.Routing.webcamRoutes() = get("/webcam/") {
        when (call.request.queryParameters["action"]) {
            "snapshot" -> call.respondBytes(webcamFrame(), ContentType.Image.JPEG)
            "stream" -> call.respondBytesWriter(MjpegContentType) { writeMjpeg { webcamFrame() } }

            else -> call.respondText("Unknown action", status = HttpStatusCode.NotFound)
        }
    }

    private fun webcamFrame() = webcamFrame(synchronized(lock) { temperatures.getValue("tool0").actual }.toDouble(), 300.0)

    /**
     * The companion plugin's version, listed in the settings; null: not installed.
     */
    @Volatile var companionVersion: String? = null

    /** The apps registered with the companion plugin for notifications, by push token. */
    val companionRegistrations = ConcurrentHashMap<String, JsonObject>()

    /**
     * The ngrok plugin's tunnel: pushed to each client as it connects and to all when it changes.
     */
    var ngrokTunnel: String? = null
        set(value) {
            field = value
            ngrokMessage()?.let { message -> sessions.values.filter { it.authed }.forEach { it.messages.trySend(message) } }
        }

    private fun ngrokMessage() = ngrokTunnel?.let { tunnel ->
        buildJsonObject { putJsonObject("plugin") { put("plugin", "ngrok"); putJsonObject("data") { put("tunnel", tunnel) } } }
    }

    /**
     * Octolapse first plans its snapshots; the print runs once the plan is accepted.
     */
    private fun startPrint() {
        state = "Starting"
        completion = 0f
        printTime = 0
        val job = UUID.randomUUID().toString()
        snapshotPlanJob = job
        octolapsePush(buildJsonObject { put("type", "gcode-preprocessing-start") })
        // The file takes Octolapse a few seconds, with an update each second
        scope.launch {
            repeat(3) { second ->
                delay(1000)
                synchronized(lock) {
                    if (snapshotPlanJob == job) octolapsePush(
                        if (second < 2) buildJsonObject { put("type", "gcode-preprocessing-update") }
                        else buildJsonObject { put("snapshot_plan_preview", snapshotPlanPreview(job)) }
                    )
                }
            }
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Octolapse: a snapshot plan per layer of the selected file, made from its moves (start and
    // end of the layer, a snapshot step at its back right corner), pushed as SockJS plugin messages

    private fun octolapsePush(data: JsonObject) {
        val message = buildJsonObject { putJsonObject("plugin") { put("plugin", "octolapse"); put("data", data) } }
        sessions.values.filter { it.authed }.forEach { it.messages.trySend(message) }
    }

    private fun snapshotPlanPreview(job: String) = buildJsonObject {
        fun position(x: Float, y: Float) = buildJsonObject { put("x", x); put("y", y) }
        put("job_id", job)
        putJsonObject("snapshot_plans") {
            put("snapshot_plans", JsonArray(layerPositions(selected).map { layer ->
                buildJsonObject {
                    put("initial_position", position(layer.first().first, layer.first().second))
                    put("return_position", position(layer.last().first, layer.last().second))
                    put("steps", buildJsonArray { add(position(layer.maxOf { it.first }, layer.maxOf { it.second })) })
                }
            }))
            putJsonObject("volume") { put("width", 200); put("height", 200); put("origin", "front_left") }
        }
    }

    // A layer begins at a slicer's layer comment, or in a file without them where Z changes
    private fun layerPositions(file: File?): List<List<Pair<Float, Float>>> {
        val lines = file?.readLines().orEmpty()
        fun isLayerComment(line: String) = line.startsWith(";LAYER_CHANGE") || line.startsWith(";LAYER:")
        val byComment = lines.any(::isLayerComment)
        val layers = mutableListOf(mutableListOf<Pair<Float, Float>>())
        var x = 0f
        var y = 0f
        var z: Float? = null
        lines.forEach { line ->
            if (byComment && isLayerComment(line)) layers += mutableListOf<Pair<Float, Float>>()
            val words = line.substringBefore(';').trim().split(Regex("\\s+"))
            if (words.first().uppercase() !in listOf("G0", "G1")) return@forEach
            var newZ = z
            words.drop(1).forEach { word ->
                val value = word.drop(1).toFloatOrNull() ?: return@forEach
                when (word.first().uppercaseChar()) {
                    'X' -> x = value
                    'Y' -> y = value
                    'Z' -> newZ = value
                }
            }
            if (!byComment && z != null && newZ != z) layers += mutableListOf<Pair<Float, Float>>()
            z = newZ
            layers.last() += x to y
        }
        // Moves before a file's first layer comment are no layer
        return (if (byComment) layers.drop(1) else layers).filter { it.isNotEmpty() }
    }

    private fun ApplicationCall.authorized() = request.headers["X-Api-Key"].let { it == apiKey || (it != null && it in appKeys) }

    private fun ApplicationCall.file(): File? {
        val path = parameters.getAll("path")?.joinToString("/") ?: return null
        return File(folder, path).canonicalFile.takeIf { it.exists() && it.startsWith(folder.canonicalFile) && it != folder.canonicalFile }
    }

    private suspend fun ApplicationCall.json(body: JsonElement, status: HttpStatusCode = HttpStatusCode.OK) =
        respondText(body.toString(), ContentType.Application.Json, status)

    private fun File.path() = relativeTo(folder).invariantSeparatorsPath

    private fun File.children(): List<JsonElement> = listFiles().orEmpty().sortedBy { it.name }.map { it.toJson() }

    private fun File.toJson(): JsonObject = buildJsonObject {
        put("name", name)
        put("path", path())
        put("display", name)
        put("origin", "local")
        if (isDirectory) {
            put("type", "folder")
            put("typePath", buildJsonArray { add(JsonPrimitive("folder")) })
            put("children", JsonArray(children()))
        } else {
            put("type", "machinecode")
            put("typePath", buildJsonArray { add(JsonPrimitive("machinecode")); add(JsonPrimitive("gcode")) })
            put("size", length())
            put("date", lastModified() / 1000)
        }
    }

    private fun timelapseJson() = synchronized(lock) {
        buildJsonObject { put("config", timelapseConfig); put("files", JsonArray(emptyList())) }
    }

    private fun stateJson() = buildJsonObject {
        put("text", state)
        putJsonObject("flags") {
            put("operational", true)
            put("ready", state == "Operational")
            put("printing", state == "Printing")
            put("paused", state == "Paused")
        }
    }

    private fun temperaturesJson() = buildJsonObject {
        temperatures.forEach { (id, t) -> putJsonObject(id) { put("actual", t.actual); put("target", t.target); put("offset", t.offset) } }
    }

    private fun jobJson() = buildJsonObject {
        putJsonObject("file") {
            selected?.let { put("name", it.name); put("path", it.path()); put("display", it.name); put("origin", "local"); put("size", it.length()) }
        }
    }

    private fun progressJson() = buildJsonObject {
        put("completion", completion)
        put("filepos", selected?.let { (it.length() * completion / 100).toLong() })
        put("printTime", printTime)
        put("printTimeLeft", if (state == "Operational") 0 else ((100 - completion) / 5).toLong())
    }

    private fun currentJson() = buildJsonObject {
        put("logs", JsonArray(logs.map { JsonPrimitive(it) }).also { logs.clear() })
        put("temps", buildJsonArray {
            add(JsonObject(temperaturesJson() + ("time" to JsonPrimitive(System.currentTimeMillis() / 1000))))
        })
        put("state", stateJson())
        put("job", jobJson())
        put("progress", progressJson())
        put("offsets", JsonObject(emptyMap()))
        put("serverTime", System.currentTimeMillis() / 1000.0)
    }
}
