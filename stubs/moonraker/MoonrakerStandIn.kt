/*
 * Simulates a Klipper printer behind Moonraker in memory so the app's Moonraker engine can be
 * tested against it. JSON-RPC over the websocket, and the same method names over HTTP, all go
 * through dispatch while holding lock. Every G-code line, whether from a script or from a printing
 * file, goes through runScript and runLine. A coroutine calls tick every 250 ms to move heater
 * temperatures, advance the print and sample the temperature store. The same tick pushes changed
 * subscribed fields to each open connection. Call start before anything else, and close
 * afterwards, which also deletes the temporary file tree.
 */
package stubs.moonraker

import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.content.PartData
import io.ktor.http.content.forEachPart
import io.ktor.http.defaultForFileExtension
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.install
import io.ktor.server.cio.CIO
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.embeddedServer
import io.ktor.server.request.httpMethod
import io.ktor.server.request.path
import io.ktor.server.request.receiveMultipart
import io.ktor.server.request.receiveText
import io.ktor.server.response.respondBytes
import io.ktor.server.response.respondBytesWriter
import io.ktor.server.response.respondText
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.route
import io.ktor.server.routing.routing
import io.ktor.server.websocket.WebSockets
import io.ktor.server.websocket.webSocket
import io.ktor.utils.io.jvm.javaio.toInputStream
import io.ktor.websocket.CloseReason
import io.ktor.websocket.Frame
import io.ktor.websocket.close
import io.ktor.websocket.readText
import java.io.Closeable
import java.io.File
import java.nio.file.Files
import java.util.Base64
import java.util.Locale
import java.util.UUID
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.abs
import kotlin.math.roundToInt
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
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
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
 * STAND-IN for a Klipper printer behind Moonraker (the printer host of the Moonraker engine), not
 * the real server. It listens on 127.0.0.1 (port from the constructor or the system property
 * `stubs.moonraker.port`, 0 = a free port) and speaks what the app's Moonraker engine uses: the
 * JSON-RPC websocket at /websocket, the same methods over HTTP (/printer/..., /server/...,
 * /machine/...), file upload and download at /server/files/..., and a web page at /.
 *
 * It holds real state: heaters whose temperatures move towards targets set by M104/M140/
 * SET_HEATER_TEMPERATURE, a tool head moved and homed by G-code, files in a temp folder (with the
 * thumbnails a G-code embeds extracted into `.thumbs/` and listed in its metadata), a print
 * job that runs through an uploaded file (executing its G-code) and can be paused, resumed and
 * cancelled, a print history, G-code and temperature stores, a database (holding Mainsail's PLA
 * preset), a power device, an LED, a PWM output pin and a probe whose Z offset
 * Z_OFFSET_APPLY_PROBE leaves pending for SAVE_CONFIG. Subscribers get `notify_status_update` with the changed fields every tick. With
 * [extruders] = 2 it has a second extruder to switch to; extrusion is refused below
 * [minExtrudeTemp] (0 = never); a Z tilt section takes Z_TILT_ADJUST once homed.
 *
 * Optional config sections: [excludeObject] gives `[exclude_object]` (objects defined by the
 * file, cancelled with EXCLUDE_OBJECT, whose moves are then skipped), [bedMesh] gives
 * `[bed_mesh]` (BED_MESH_CALIBRATE probes a matrix from the stand-in's bed model), [webcam] lists
 * a webcam in the `webcams` database (an MJPEG stream and snapshots at /webcam/, drawn from the
 * printer's state), [bedLeveling] gives `[bed_screws]` and `[screws_tilt_adjust]` over the bed
 * heights at the screws. The probe
 * takes PROBE_CALIBRATE (a manual probe with TESTZ, ACCEPT, ABORT); SAVE_CONFIG writes what is pending.
 */
class MoonrakerStandIn(
    private val port: Int = Integer.getInteger("stubs.moonraker.port", 0),
    private val apiKey: String? = null,
    private val printSeconds: Double = 20.0,
    private val extruders: Int = 1,
    private val minExtrudeTemp: Double = 0.0,
    private val excludeObject: Boolean = false,
    private val bedMesh: Boolean = false,
    private val webcam: Boolean = false,
    private val bedLeveling: Boolean = false,
) : Closeable {

    private class RpcException(val code: Int, message: String) : Exception(message)

    private class Connection(val id: Int, val out: Channel<String>) {
        var subscription: Map<String, List<String>?> = emptyMap()
        val lastSent = mutableMapOf<String, JsonObject>()
    }

    private class Heater(var temperature: Double = AMBIENT, var target: Double = 0.0, var power: Double = 0.0) {
        val temperatures = ArrayDeque<Double>()
        val targets = ArrayDeque<Double>()
        val powers = ArrayDeque<Double>()
    }

    private class Job(val id: String, val filename: String, val startTime: Double) {
        var endTime: Double? = null
        var status = "in_progress"
        var printDuration = 0.0
        var totalDuration = 0.0
        var filamentUsed = 0.0
    }

    private val json = Json { prettyPrint = false }
    private val lock = Any()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private lateinit var server: EmbeddedServer<*, *>
    private val connections = mutableListOf<Connection>()
    private var connectionCounter = 0

    /** The folder holding the file roots (gcodes, config). */
    val root: File = Files.createTempDirectory("moonraker-standin").toFile().canonicalFile
    /**
     * The gcodes and config roots live under a fresh temporary folder, so no printer files are
     * shared between instances; close deletes them all.
     */
    private val roots = listOf("gcodes", "config").associateWith { File(root, it).apply { mkdirs() } }

    // Printer objects
    private val heaters = linkedMapOf("extruder" to Heater(), "heater_bed" to Heater())
    private val axisMin = listOf(0.0, 0.0, 0.0)
    private val axisMax = listOf(235.0, 235.0, 250.0)
    private val position = doubleArrayOf(0.0, 0.0, 0.0, 0.0)
    private var homedAxes = ""
    private var absoluteCoordinates = true
    private val savedStates = mutableMapOf<String, Boolean>()
    private var speedFactor = 1.0
    private var extrudeFactor = 1.0
    private var zOffset = 0.0
    private var speed = 1500.0
    private var fanSpeed = 0.0
    private var ledColor = listOf(0.0, 0.0, 0.0, 0.0)
    private var displayMessage: String? = null
    private var webhooksState = "ready"
    private var webhooksMessage = "Printer is ready"
    private var powerDeviceOn = true

    // The print job
    private var printState = "standby"
    private var printMessage = ""
    private var printFile: File? = null
    private var printLines: List<String> = emptyList()
    private var printLineIndex = 0
    private var filePosition = 0L
    private var currentLayer: Int? = null
    private var totalLayer: Int? = null
    private var activeJob: Job? = null
    private val history = mutableListOf<Job>()

    private val gcodeStore = ArrayDeque<JsonObject>()
    // Mainsail's database holds its temperature presets
    private val database = mutableMapOf("mainsail" to buildJsonObject {
        putJsonObject("presets") {
            putJsonObject("presets") {
                putJsonObject("pla") {
                    put("name", "PLA")
                    put("gcode", "")
                    putJsonObject("values") {
                        putJsonObject("extruder") { put("bool", true); put("type", "heater"); put("value", 200) }
                        putJsonObject("heater_bed") { put("bool", true); put("type", "heater"); put("value", 60) }
                    }
                }
            }
        }
    })
    // Configuration changes waiting for SAVE_CONFIG, by section
    private val pendingConfig = mutableMapOf<String, Map<String, String>>()
    private var lastStoreSample = 0.0

    /** The base URL the app connects to, e.g. http://127.0.0.1:40123/ */
    lateinit var url: String
        private set

    fun start(): MoonrakerStandIn {
        if (webcam) database["webcams"] = buildJsonObject { putJsonArray("webcams") { add(webcamEntry) } }
        writeConfigFile()
        server = embeddedServer(CIO, port = port, host = "127.0.0.1") {
            install(WebSockets)
            routing {
                webSocket("/websocket") {
                    if (apiKey != null && call.request.headers["X-Api-Key"] != apiKey) {
                        close(CloseReason(CloseReason.Codes.VIOLATED_POLICY, "Unauthorized"))
                        return@webSocket
                    }
                    val connection = Connection(synchronized(lock) { ++connectionCounter }, Channel(Channel.UNLIMITED))
                    synchronized(lock) { connections += connection }
                    val sender = launch { for (text in connection.out) send(Frame.Text(text)) }
                    try {
                        for (frame in incoming) {
                            if (frame is Frame.Text) connection.out.trySend(handleRpc(frame.readText(), connection))
                        }
                    } finally {
                        synchronized(lock) { connections -= connection }
                        sender.cancel()
                    }
                }
                get("/") {
                    call.respondText("<html><head><title>Mainsail</title></head><body>Stand-in printer</body></html>", ContentType.Text.Html)
                }
                post("/server/files/upload") { if (authorized(call)) upload(call) }
                get("/server/files/{root}/{path...}") {
                    if (!authorized(call)) return@get
                    if (call.parameters["root"] !in roots) return@get httpRpc(call)
                    val file = fileOf(call.parameters["root"]!!, call.parameters.getAll("path")!!.joinToString("/"))
                    if (file?.isFile == true) call.respondBytes(file.readBytes(), ContentType.defaultForFileExtension(file.extension))
                    else call.respondText("""{"error":{"code":404,"message":"File not found"}}""", ContentType.Application.Json, HttpStatusCode.NotFound)
                }
                webcamRoutes()
                route("/{path...}") { handle { if (authorized(call)) httpRpc(call) } }
            }
        }.start(wait = false)
        val actualPort = runBlocking { server.engine.resolvedConnectors().first().port }
        url = "http://127.0.0.1:$actualPort/"
        // The simulated clock advances only while this coroutine runs. dt is measured wall time,
        // not a fixed TICK_MS, so a late tick moves heaters and prints further in one step.
        scope.launch {
            var last = now()
            while (isActive) {
                delay(TICK_MS)
                val t = now()
                synchronized(lock) { tick(t, t - last) }
                last = t
            }
        }
        return this
    }

    override fun close() {
        scope.cancel()
        server.stop(100, 500)
        root.deleteRecursively()
    }

    private suspend fun authorized(call: ApplicationCall): Boolean {
        if (apiKey == null || call.request.headers["X-Api-Key"] == apiKey) return true
        call.respondText("""{"error":{"code":401,"message":"Unauthorized"}}""", ContentType.Application.Json, HttpStatusCode.Unauthorized)
        return false
    }

    // ---------------------------------------------------------------------------------------------
    // JSON-RPC

    private fun handleRpc(text: String, connection: Connection?): String {
        val request = json.parseToJsonElement(text).jsonObject
        val id = request["id"] ?: JsonNull
        val params = request["params"] as? JsonObject ?: JsonObject(emptyMap())
        return try {
            val result = synchronized(lock) { dispatch(request["method"]?.jsonPrimitive?.content ?: "", params, connection) }
            buildJsonObject { put("jsonrpc", "2.0"); put("result", result); put("id", id) }.toString()
        } catch (e: RpcException) {
            rpcError(e, id).toString()
        }
    }

    private fun rpcError(e: RpcException, id: JsonElement = JsonNull) = buildJsonObject {
        put("jsonrpc", "2.0")
        putJsonObject("error") { put("code", e.code); put("message", e.message) }
        put("id", id)
    }

    /** The same methods over HTTP: /printer/objects/query is printer.objects.query. */
    private suspend fun httpRpc(call: ApplicationCall) {
        val method = call.request.path().trim('/').replace('/', '.')
        val params = if (call.request.httpMethod == HttpMethod.Post) {
            call.receiveText().takeIf { it.isNotBlank() }?.let { json.parseToJsonElement(it).jsonObject } ?: JsonObject(emptyMap())
        } else {
            JsonObject(call.request.queryParameters.entries().associate { (k, v) -> k to JsonPrimitive(v.first()) })
        }
        try {
            val result = synchronized(lock) { dispatch(method, params, null) }
            call.respondText(buildJsonObject { put("result", result) }.toString(), ContentType.Application.Json)
        } catch (e: RpcException) {
            val status = HttpStatusCode.fromValue(if (e.code in 400..599) e.code else 404)
            call.respondText(rpcError(e).toString(), ContentType.Application.Json, status)
        }
    }

    private fun dispatch(method: String, params: JsonObject, connection: Connection?): JsonElement = when (method) {
        "server.connection.identify" -> buildJsonObject { put("connection_id", connection?.id ?: 0) }
        "server.info" -> buildJsonObject {
            put("klippy_connected", true)
            put("klippy_state", webhooksState)
            putJsonArray("components") { listOf("database", "file_manager", "history", "machine", "power", "data_store").forEach { add(JsonPrimitive(it)) } }
            putJsonArray("failed_components") {}
            putJsonArray("registered_directories") { roots.keys.forEach { add(JsonPrimitive(it)) } }
            putJsonArray("warnings") {}
            put("websocket_count", connections.size)
            // The version, component list and API version are fixed values. A real Moonraker
            // reports those of its own installation.
            put("moonraker_version", "v0.9.3-standin")
            putJsonArray("api_version") { listOf(1, 5, 0).forEach { add(JsonPrimitive(it)) } }
            put("api_version_string", "1.5.0")
        }
        "printer.info" -> buildJsonObject { put("state", webhooksState); put("state_message", webhooksMessage); put("hostname", "standin") }
        "printer.objects.list" -> buildJsonObject { putJsonArray("objects") { objectNames().forEach { add(JsonPrimitive(it)) } } }
        "printer.objects.query", "printer.objects.subscribe" -> {
            val objects = params["objects"]?.jsonObject.orEmpty().mapValues { (_, fields) ->
                (fields as? JsonArray)?.map { it.jsonPrimitive.content }
            }
            if (method == "printer.objects.subscribe" && connection != null) {
                connection.subscription = objects
                connection.lastSent.clear()
            }
            buildJsonObject {
                put("eventtime", now())
                put("status", JsonObject(objects.filterKeys { it in objectNames() }.mapValues { (name, fields) ->
                    objectStatus(name, fields).also { if (method == "printer.objects.subscribe") connection?.lastSent?.put(name, it) }
                }))
            }
        }
        "printer.gcode.script" -> {
            runScript(params.string("script") ?: throw RpcException(400, "Missing script"), fromFile = false)
            JsonPrimitive("ok")
        }
        "printer.print.start" -> {
            startPrint(params.string("filename") ?: throw RpcException(400, "Missing filename"))
            JsonPrimitive("ok")
        }
        "printer.print.pause" -> JsonPrimitive("ok").also { pause() }
        "printer.print.resume" -> JsonPrimitive("ok").also { resume() }
        "printer.print.cancel" -> JsonPrimitive("ok").also { cancel() }
        "printer.emergency_stop" -> JsonPrimitive("ok").also { emergencyStop() }
        "printer.firmware_restart", "printer.restart" -> JsonPrimitive("ok").also { restart() }
        "server.temperature_store" -> JsonObject(heaters.mapValues { (_, h) ->
            buildJsonObject {
                put("temperatures", h.temperatures.toJson())
                put("targets", h.targets.toJson())
                put("powers", h.powers.toJson())
            }
        })
        "server.gcode_store" -> {
            val count = params.int("count") ?: 1000
            buildJsonObject { put("gcode_store", JsonArray(gcodeStore.toList().takeLast(count))) }
        }
        "server.files.roots" -> JsonArray(roots.map { (name, dir) ->
            buildJsonObject { put("name", name); put("path", dir.absolutePath); put("permissions", "rw") }
        })
        "server.files.list" -> {
            val rootName = params.string("root") ?: "gcodes"
            val dir = roots[rootName] ?: throw RpcException(400, "Invalid root request: $rootName")
            JsonArray(dir.walkTopDown().filter { it.isFile && !isHidden(it, dir) }.map { fileItem(it, dir) }.toList())
        }
        "server.files.get_directory" -> {
            val path = params.string("path") ?: "gcodes"
            val dir = fileOf(path) ?: throw RpcException(400, "Invalid path: $path")
            if (!dir.isDirectory) throw RpcException(404, "Directory does not exist ($path)")
            buildJsonObject {
                put("dirs", JsonArray(dir.listFiles().orEmpty().filter { it.isDirectory && !isHidden(it, dir) }.sortedBy { it.name }.map {
                    buildJsonObject { put("dirname", it.name); put("modified", it.lastModified() / 1000.0); put("size", 4096); put("permissions", "rw") }
                }))
                put("files", JsonArray(dir.listFiles().orEmpty().filter { it.isFile }.sortedBy { it.name }.map {
                    buildJsonObject {
                        put("filename", it.name); put("modified", it.lastModified() / 1000.0); put("size", it.length()); put("permissions", "rw")
                        if (params["extended"]?.jsonPrimitive?.booleanOrNull == true) put("thumbnails", thumbnails(it))
                    }
                }))
                putJsonObject("disk_usage") {
                    // The disk figures describe the volume holding the temporary folder, not a
                    // printer's storage.
                    put("total", root.totalSpace); put("used", root.totalSpace - root.usableSpace); put("free", root.usableSpace)
                }
                putJsonObject("root_info") { put("name", path.substringBefore("/")); put("permissions", "rw") }
            }
        }
        "server.files.metadata" -> {
            val filename = params.string("filename") ?: throw RpcException(400, "Missing filename")
            val file = fileOf("gcodes", filename)?.takeIf { it.isFile } ?: throw RpcException(404, "Metadata not available for <$filename>")
            metadata(filename, file)
        }
        "server.files.post_directory" -> {
            val path = params.string("path") ?: throw RpcException(400, "Missing path")
            val dir = fileOf(path) ?: throw RpcException(400, "Invalid path: $path")
            if (dir.exists()) throw RpcException(400, "Directory already exists ($path)")
            dir.mkdirs()
            fileChanged("create_dir", dir)
        }
        "server.files.delete_directory" -> {
            val path = params.string("path") ?: throw RpcException(400, "Missing path")
            val dir = fileOf(path)?.takeIf { it.isDirectory && it !in roots.values } ?: throw RpcException(404, "Directory does not exist ($path)")
            if (dir.list().orEmpty().isNotEmpty() && params["force"]?.jsonPrimitive?.booleanOrNull != true) {
                throw RpcException(400, "Directory contains files, use force to delete ($path)")
            }
            if (printFile?.startsWith(dir) == true && printState in ACTIVE_STATES) throw RpcException(403, "File in use: $path")
            val item = fileChanged("delete_dir", dir)
            dir.deleteRecursively()
            item
        }
        "server.files.delete_file" -> {
            val path = params.string("path") ?: throw RpcException(400, "Missing path")
            val file = fileOf(path)?.takeIf { it.isFile } ?: throw RpcException(404, "File does not exist ($path)")
            if (file == printFile && printState in ACTIVE_STATES) throw RpcException(403, "File currently in use: $path")
            val item = fileChanged("delete_file", file)
            file.delete()
            item
        }
        "server.files.move", "server.files.copy" -> {
            val source = params.string("source")?.let { fileOf(it) }?.takeIf { it.exists() } ?: throw RpcException(404, "Source does not exist")
            val dest = params.string("dest")?.let { fileOf(it) } ?: throw RpcException(400, "Invalid destination")
            val target = if (dest.isDirectory) File(dest, source.name) else dest
            target.parentFile.mkdirs()
            if (method == "server.files.move") {
                if (source == printFile && printState in ACTIVE_STATES) throw RpcException(403, "File currently in use")
                source.renameTo(target)
            } else {
                source.copyRecursively(target, overwrite = true)
            }
            fileChanged(if (method == "server.files.move") "move_file" else "create_file", target)
        }
        "server.history.list" -> {
            val start = params.int("start") ?: 0
            val limit = params.int("limit") ?: 50
            val since = params.double("since") ?: 0.0
            val before = params.double("before") ?: Double.MAX_VALUE
            val jobs = history.filter { it.startTime in since..before }.let { if (params.string("order") == "asc") it else it.reversed() }
            buildJsonObject {
                put("count", jobs.size)
                put("jobs", JsonArray(jobs.drop(start).take(limit).map { jobJson(it) }))
            }
        }
        "server.database.get_item" -> {
            val namespace = params.string("namespace") ?: throw RpcException(400, "Missing namespace")
            val value = database[namespace] ?: throw RpcException(-32601, "Namespace '$namespace' not found")
            val key = params.string("key")
            buildJsonObject {
                put("namespace", namespace)
                put("key", key?.let { JsonPrimitive(it) } ?: JsonNull)
                // Without a key the whole namespace is the value
                put("value", if (key == null) value else key.split(".").fold(value as JsonElement?) { e, k -> (e as? JsonObject)?.get(k) }
                    ?: throw RpcException(404, "Key '$key' in namespace '$namespace' not found"))
            }
        }
        "server.database.post_item" -> {
            val namespace = params.string("namespace") ?: throw RpcException(400, "Missing namespace")
            val key = params.string("key") ?: throw RpcException(400, "Missing key")
            val value = params["value"] ?: throw RpcException(400, "Missing value")
            database[namespace] = database[namespace].orEmpty().withPath(key.split("."), value)
            buildJsonObject { put("namespace", namespace); put("key", key); put("value", value) }
        }
        "machine.system_info" -> buildJsonObject {
            putJsonObject("system_info") {
                putJsonObject("cpu_info") { put("cpu_count", Runtime.getRuntime().availableProcessors()); put("processor", System.getProperty("os.arch")) }
                putJsonObject("distribution") { put("name", "Stand-in Linux"); put("id", "standin") }
                putJsonArray("available_services") { SERVICES.forEach { add(JsonPrimitive(it)) } }
                putJsonObject("service_state") {
                    SERVICES.forEach { putJsonObject(it) { put("active_state", "active"); put("sub_state", "running") } }
                }
                // The distribution, services and Python version are fixed values rather than read
                // from the host. Only the CPU count and architecture come from the running JVM.
                putJsonObject("python") { put("version_string", "3.11.2") }
            }
        }
        "machine.services.restart" -> {
            if (params.string("service") !in SERVICES) throw RpcException(400, "Service not allowed: ${params.string("service")}")
            if (params.string("service") == "klipper") restart()
            JsonPrimitive("ok")
        }
        "machine.device_power.devices" -> buildJsonObject {
            putJsonArray("devices") {
                add(buildJsonObject { put("device", "printer"); put("status", if (powerDeviceOn) "on" else "off"); put("locked_while_printing", true); put("type", "gpio") })
            }
        }
        "machine.device_power.get_device" -> powerDevice(params.string("device"))
        "machine.device_power.post_device" -> {
            val device = params.string("device")
            powerDevice(device)
            when (params.string("action")) {
                "on" -> powerDeviceOn = true
                "off" -> if (printState in ACTIVE_STATES) throw RpcException(400, "Unable to change power for $device while printing") else powerDeviceOn = false
                "toggle" -> powerDeviceOn = !powerDeviceOn
                else -> throw RpcException(400, "Invalid action")
            }
            powerDevice(device)
        }
        else -> throw RpcException(-32601, "Method not found")
    }

    private fun powerDevice(device: String?): JsonObject {
        if (device != "printer") throw RpcException(404, "Device not found: $device")
        return buildJsonObject { put("printer", if (powerDeviceOn) "on" else "off") }
    }

    // ---------------------------------------------------------------------------------------------
    // Printer objects

    private fun objectNames() = listOf(
        "webhooks", "configfile", "print_stats", "virtual_sdcard", "display_status", "heaters", "heater_bed",
        "extruder", "toolhead", "gcode_move", "fan", "led chamber_light", "idle_timeout",
        PWM_PIN,
    ) + toolObjectNames() + optionalObjectNames() + bedLevelingObjectNames()

    private fun objectStatus(name: String, fields: List<String>?): JsonObject {
        val all = when (name) {
            "webhooks" -> buildJsonObject { put("state", webhooksState); put("state_message", webhooksMessage) }
            "configfile" -> buildJsonObject {
                val config = JsonObject(config().mapValues { (_, v) -> JsonObject(v.mapValues { JsonPrimitive(it.value) }) })
                put("config", config)
                put("settings", config)
                put("save_config_pending", pendingConfig.isNotEmpty())
                put("save_config_pending_items", JsonObject(pendingConfig.mapValues { (_, v) -> JsonObject(v.mapValues { JsonPrimitive(it.value) }) }))
            }
            "print_stats" -> buildJsonObject {
                put("filename", printFile?.relativeTo(roots.getValue("gcodes"))?.invariantSeparatorsPath ?: "")
                put("state", printState)
                put("message", printMessage)
                put("print_duration", activeJob?.printDuration ?: 0.0)
                put("total_duration", activeJob?.totalDuration ?: 0.0)
                put("filament_used", activeJob?.filamentUsed ?: 0.0)
                putJsonObject("info") {
                    put("current_layer", currentLayer?.let { JsonPrimitive(it) } ?: JsonNull)
                    put("total_layer", totalLayer?.let { JsonPrimitive(it) } ?: JsonNull)
                }
            }
            "virtual_sdcard" -> buildJsonObject {
                val size = printFile?.length() ?: 0L
                put("file_path", printFile?.absolutePath?.let { JsonPrimitive(it) } ?: JsonNull)
                put("file_position", filePosition)
                put("file_size", size)
                put("is_active", printState == "printing")
                put("progress", if (size > 0) filePosition.toDouble() / size else 0.0)
            }
            "display_status" -> buildJsonObject {
                val size = printFile?.length() ?: 0L
                put("progress", if (size > 0) filePosition.toDouble() / size else 0.0)
                put("message", displayMessage?.let { JsonPrimitive(it) } ?: JsonNull)
            }
            "heaters" -> buildJsonObject {
                putJsonArray("available_heaters") { heaters.keys.forEach { add(JsonPrimitive(it)) } }
                putJsonArray("available_sensors") { heaters.keys.forEach { add(JsonPrimitive(it)) } }
            }
            in heaters -> heaters.getValue(name).let { h ->
                buildJsonObject {
                    put("temperature", h.temperature.round2())
                    put("target", h.target)
                    put("power", h.power.round2())
                    if (name.startsWith("extruder")) {
                        put("can_extrude", h.temperature >= minExtrudeTemp)
                        put("pressure_advance", 0.04)
                        put("smooth_time", 0.04)
                    }
                }
            }
            "toolhead" -> buildJsonObject {
                put("homed_axes", homedAxes)
                put("position", JsonArray(position.map { JsonPrimitive(it.round2()) }))
                put("axis_minimum", JsonArray((axisMin + 0.0).map { JsonPrimitive(it) }))
                put("axis_maximum", JsonArray((axisMax + 0.0).map { JsonPrimitive(it) }))
                put("extruder", activeExtruder)
                put("max_velocity", 300)
                put("max_accel", 3000)
                put("max_accel_to_decel", 1500)
                put("square_corner_velocity", 5)
                put("print_time", activeJob?.printDuration ?: 0.0)
                put("estimated_print_time", activeJob?.printDuration ?: 0.0)
            }
            "gcode_move" -> buildJsonObject {
                put("absolute_coordinates", absoluteCoordinates)
                put("absolute_extrude", true)
                put("speed_factor", speedFactor)
                put("extrude_factor", extrudeFactor)
                put("speed", speed)
                put("homing_origin", JsonArray(listOf(0.0, 0.0, zOffset, 0.0).map { JsonPrimitive(it) }))
                put("position", JsonArray(position.map { JsonPrimitive(it.round2()) }))
                put("gcode_position", JsonArray(position.mapIndexed { i, v -> JsonPrimitive((if (i == 2) v - zOffset else v).round2()) }))
            }
            "fan" -> buildJsonObject { put("speed", fanSpeed); put("rpm", JsonNull) }
            "led chamber_light" -> buildJsonObject { put("color_data", buildJsonArray { add(JsonArray(ledColor.map { JsonPrimitive(it) })) }) }
            "z_tilt" -> buildJsonObject { put("applied", zTiltApplied) }
            PWM_PIN -> pwmPinStatus()
            "idle_timeout" -> buildJsonObject { put("state", if (printState == "printing") "Printing" else "Idle"); put("printing_time", activeJob?.printDuration ?: 0.0) }
            "exclude_object" -> excludeObjectStatus()
            "bed_mesh" -> bedMeshStatus()
            "bed_screws", "screws_tilt_adjust", "manual_probe" -> bedLevelingStatus(name)
            else -> JsonObject(emptyMap())
        }
        return if (fields == null) all else JsonObject(all.filterKeys { it in fields })
    }

    // ---------------------------------------------------------------------------------------------
    // Time passes: heaters, print progress, stores, pushes

    private fun tick(now: Double, dt: Double) {
        // Klipper reads temperatures from sensors, but here each heater moves exponentially toward
        // its target, or toward AMBIENT when the target is 0. With dt 0.25 and HEAT_RATE 1.5, each
        // tick closes 37.5% of the gap: a 22° extruder set to 200 reaches about 88.8 after one
        // tick. Power is a simple function of the remaining gap, clamped to 0..1.
        heaters.values.forEach { h ->
            val goal = if (h.target > 0) h.target else AMBIENT
            h.temperature += (goal - h.temperature) * (dt * HEAT_RATE).coerceAtMost(1.0)
            h.power = if (h.target > 0) ((h.target - h.temperature) / 10 + 0.2).coerceIn(0.0, 1.0) else 0.0
        }
        if (printState in ACTIVE_STATES) activeJob?.totalDuration = activeJob!!.totalDuration + dt
        if (printState == "printing") advancePrint(dt)
        if (now - lastStoreSample >= 1.0) {
            lastStoreSample = now
            heaters.values.forEach { h ->
                listOf(h.temperatures to h.temperature, h.targets to h.target, h.powers to h.power).forEach { (store, value) ->
                    store.addLast(value.round2())
                    if (store.size > STORE_SIZE) store.removeFirst()
                }
            }
        }
        connections.forEach { push(it, now) }
    }

    private fun push(connection: Connection, now: Double) {
        val changes = connection.subscription.keys.filter { it in objectNames() }.mapNotNull { name ->
            val current = objectStatus(name, connection.subscription[name])
            val last = connection.lastSent[name]
            connection.lastSent[name] = current
            val diff = current.filter { (k, v) -> last?.get(k) != v }
            if (diff.isEmpty()) null else name to JsonObject(diff)
        }.toMap()
        if (changes.isEmpty()) return
        connection.out.trySend(notification("notify_status_update", JsonObject(changes), JsonPrimitive(now)))
    }

    private fun notifyAll(method: String, vararg params: JsonElement) {
        val text = notification(method, *params)
        connections.forEach { it.out.trySend(text) }
    }

    /** Klippy state changes come some time after the command, as from a real Klipper. */
    private fun notifyLater(method: String) {
        scope.launch {
            delay(KLIPPY_DELAY_MS)
            synchronized(lock) { notifyAll(method) }
        }
    }

    private fun notification(method: String, vararg params: JsonElement) = buildJsonObject {
        put("jsonrpc", "2.0")
        put("method", method)
        put("params", JsonArray(params.toList()))
    }.toString()

    private fun advancePrint(dt: Double) {
        val file = printFile ?: return
        val job = activeJob ?: return
        job.printDuration += dt
        // Klipper's progress follows the motion it executes, but here it follows time only: the
        // whole file takes printSeconds whatever its G-code. With 20 s and a 0.25 s tick, each
        // tick runs lines until about 1/80 of the file's bytes are consumed. The +1 below counts
        // each line's newline.
        val goal = (filePosition + file.length() * dt / printSeconds).toLong().coerceAtMost(file.length())
        try {
            while (filePosition < goal && printLineIndex < printLines.size && printState == "printing") {
                val line = printLines[printLineIndex++]
                filePosition += line.toByteArray().size + 1
                runScript(line, fromFile = true)
            }
        } catch (e: RpcException) {
            finishJob("error", e.message ?: "Error")
            return
        }
        if (printLineIndex >= printLines.size && printState == "printing") {
            filePosition = file.length()
            finishJob("complete", "")
        }
    }

    private fun finishJob(state: String, message: String) {
        printState = state
        printMessage = message
        activeJob?.let { job ->
            job.status = when (state) {
                "complete" -> "completed"
                "cancelled" -> "cancelled"
                else -> "klippy_shutdown"
            }
            job.endTime = now()
            notifyAll("notify_history_changed", buildJsonObject { put("action", "finished"); put("job", jobJson(job)) })
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Jobs

    private fun startPrint(filename: String) {
        if (printState in ACTIVE_STATES) throw RpcException(400, "Printer is busy, cannot start print")
        if (webhooksState != "ready") throw RpcException(400, "Klippy is not ready")
        val file = fileOf("gcodes", filename)?.takeIf { it.isFile } ?: throw RpcException(400, "File not found: $filename")
        printFile = file
        printLines = file.readLines()
        printLineIndex = 0
        filePosition = 0
        currentLayer = null
        totalLayer = null
        printState = "printing"
        printMessage = ""
        resetObjects()
        activeJob = Job(id = "%06X".format(history.size + 1), filename = filename, startTime = now()).also { history += it }
        notifyAll("notify_history_changed", buildJsonObject { put("action", "added"); put("job", jobJson(activeJob!!)) })
    }

    private fun pause() {
        when (printState) {
            "printing" -> printState = "paused"
            "paused" -> respond("Print already paused")
            else -> throw RpcException(400, "Print not in progress")
        }
    }

    private fun resume() {
        if (printState != "paused") throw RpcException(400, "Print is not paused, resume aborted")
        printState = "printing"
    }

    private fun cancel() {
        if (printState !in ACTIVE_STATES) throw RpcException(400, "Print not in progress")
        finishJob("cancelled", "")
    }

    private fun emergencyStop() {
        if (printState in ACTIVE_STATES) finishJob("error", "Shutdown due to emergency stop")
        heaters.values.forEach { it.target = 0.0 }
        homedAxes = ""
        webhooksState = "shutdown"
        webhooksMessage = "Shutdown due to M112 command"
        notifyLater("notify_klippy_shutdown")
    }

    private fun restart() {
        if (printState in ACTIVE_STATES) finishJob("error", "Klipper restarted")
        heaters.values.forEach { it.target = 0.0 }
        homedAxes = ""
        webhooksState = "ready"
        webhooksMessage = "Printer is ready"
        notifyLater("notify_klippy_ready")
    }

    private fun jobJson(job: Job) = buildJsonObject {
        put("job_id", job.id)
        put("filename", job.filename)
        put("status", job.status)
        put("start_time", job.startTime)
        put("end_time", job.endTime?.let { JsonPrimitive(it) } ?: JsonNull)
        put("print_duration", job.printDuration)
        put("total_duration", job.totalDuration)
        put("filament_used", job.filamentUsed)
        put("exists", fileOf("gcodes", job.filename)?.isFile == true)
        putJsonObject("metadata") { put("size", fileOf("gcodes", job.filename)?.length() ?: 0) }
    }

    // ---------------------------------------------------------------------------------------------
    // G-code

    private fun runScript(script: String, fromFile: Boolean) {
        script.lines().map { it.substringBefore(";").trim() }.filter { it.isNotEmpty() }.forEach { line ->
            if (!fromFile) store(line, "command")
            if (webhooksState != "ready" && !line.uppercase().startsWith("FIRMWARE_RESTART")) {
                fail("Printer is not ready", fromFile)
            }
            runLine(line, fromFile)
        }
    }

    private fun runLine(line: String, fromFile: Boolean) {
        val command = line.split(Regex("\\s+")).first().uppercase()
        val rest = line.substring(command.length).trim()
        // Klipper's extended commands take KEY=VALUE, the classic ones a letter and a number
        val args = if ('=' in rest) {
            Regex("(\\w+)=(\"[^\"]*\"|\\S+)").findAll(rest).associate { it.groupValues[1].uppercase() to it.groupValues[2].trim('"') }
        } else {
            rest.split(Regex("\\s+")).filter { it.isNotEmpty() }.associate { it.take(1).uppercase() to it.drop(1) }
        }
        fun number(key: String) = args[key]?.let { it.toDoubleOrNull() ?: fail("Unable to parse '$it' as a number", fromFile) }
        fun heater(name: String) = heaters[name] ?: fail("Unknown heater '$name'", fromFile)
        fun setTarget(heater: Heater, target: Double) {
            if (target != 0.0 && target !in 0.0..MAX_TEMP) fail("Requested temperature ($target) out of range (0.0:$MAX_TEMP)", fromFile)
            heater.target = target
        }
        if (command in listOf("G0", "G1") && inExcludedObject()) return
        when (command) {
            "M104", "M109" -> setTarget(heater("extruder"), number("S") ?: 0.0)
            "M140", "M190" -> setTarget(heater("heater_bed"), number("S") ?: 0.0)
            "SET_HEATER_TEMPERATURE" -> setTarget(heater(args["HEATER"] ?: fail("Missing HEATER", fromFile)), number("TARGET") ?: 0.0)
            "TURN_OFF_HEATERS" -> heaters.values.forEach { it.target = 0.0 }
            "M105" -> respond(heaters.entries.joinToString(" ") { (n, h) -> "${if (n == "extruder") "T0" else "B"}:${h.temperature.round2()} /${h.target}" })
            "G28" -> {
                val axes = listOf("X", "Y", "Z").filter { it in args }.ifEmpty { listOf("X", "Y", "Z") }
                // Homing is instant here: the named axes, or all three when none are named, are
                // set to 0 and marked homed. Homing moves nothing and takes no time, unlike on a
                // real machine.
                axes.forEach { a -> position["XYZ".indexOf(a)] = 0.0 }
                homedAxes = "xyz".filter { it in homedAxes || it.uppercase() in axes }
            }
            "G90" -> absoluteCoordinates = true
            "G91" -> absoluteCoordinates = false
            "G0", "G1" -> {
                number("F")?.let { speed = it }
                val target = position.copyOf()
                "XYZE".forEachIndexed { i, axis ->
                    val v = number(axis.toString()) ?: return@forEachIndexed
                    // Absolute Z moves add zOffset, so gcode_move reports the position without it.
                    // For example, with SET_GCODE_OFFSET Z=0.1, "G1 Z5" puts the tool head at 5.1.
                    target[i] = if (absoluteCoordinates) (if (i == 2) v + zOffset else v) else position[i] + v
                    if (i < 3 && target[i] != position[i]) {
                        if (axis.lowercaseChar() !in homedAxes) fail("Must home axis first: ${target.take(3).joinToString(" ") { "%.3f".format(it) }}", fromFile)
                        if (target[i] < axisMin[i] || target[i] > axisMax[i]) fail("Move out of range: ${target.take(3).joinToString(" ") { "%.3f".format(it) }}", fromFile)
                    }
                }
                if (target[3] != position[3]) checkExtrude(fromFile)
                if (target[3] > position[3] && printState == "printing") activeJob?.let { it.filamentUsed += (target[3] - position[3]) * extrudeFactor }
                target.copyInto(position)
            }
            "M82", "M83", "G92", "M84", "M400", "G4", "SET_VELOCITY_LIMIT", "M204" -> Unit
            "SAVE_GCODE_STATE" -> savedStates[args["NAME"] ?: "default"] = absoluteCoordinates
            "RESTORE_GCODE_STATE" -> absoluteCoordinates = savedStates[args["NAME"] ?: "default"] ?: fail("Unknown g-code state: ${args["NAME"]}", fromFile)
            "M106" -> fanSpeed = ((number("S") ?: 255.0) / 255).coerceIn(0.0, 1.0)
            "M107" -> fanSpeed = 0.0
            "M220" -> speedFactor = (number("S") ?: 100.0) / 100
            "M221" -> extrudeFactor = (number("S") ?: 100.0) / 100
            "SET_GCODE_OFFSET" -> {
                number("Z")?.let { zOffset = it }
                number("Z_ADJUST")?.let { zOffset += it }
            }
            "ACTIVATE_EXTRUDER" -> activateExtruder(args["EXTRUDER"], fromFile)
            "T0", "T1" -> activateExtruder(if (command == "T0") "extruder" else "extruder1", fromFile)
            "Z_TILT_ADJUST" -> zTiltAdjust(fromFile)
            "Z_OFFSET_APPLY_PROBE" -> {
                // The probe's offset less the G-code offset, as SAVE_CONFIG would write it
                val probeOffset = (pendingConfig["probe"] ?: config().getValue("probe")).getValue("z_offset").toDouble()
                // The new offset is the pending or configured probe z_offset minus the current
                // G-code Z offset. With the configured 2.000 and a G-code offset of 0.1, "1.900"
                // is left pending.
                val offset = String.format(Locale.ROOT, "%.3f", probeOffset - zOffset)
                pendingConfig["probe"] = mapOf("z_offset" to offset)
                respond("probe: z_offset: $offset\nThe SAVE_CONFIG command will update the printer config file\nwith the above and restart the printer.")
            }
            "SET_LED" -> {
                if (args["LED"] != "chamber_light") fail("Unknown LED '${args["LED"]}'", fromFile)
                ledColor = listOf("RED", "GREEN", "BLUE", "WHITE").map { (number(it) ?: 0.0).coerceIn(0.0, 1.0) }
            }
            "SET_PIN" -> setPwmPin(args, fromFile)
            "SET_PRINT_STATS_INFO" -> {
                number("TOTAL_LAYER")?.let { totalLayer = it.roundToInt() }
                number("CURRENT_LAYER")?.let { currentLayer = it.roundToInt() }
            }
            "M117" -> displayMessage = rest.ifEmpty { null }
            "M118", "RESPOND" -> respond(args["MSG"] ?: rest)
            "PAUSE" -> pause()
            "RESUME" -> resume()
            "CANCEL_PRINT" -> cancel()
            "M112" -> emergencyStop()
            "FIRMWARE_RESTART", "RESTART" -> restart()
            "EXCLUDE_OBJECT_DEFINE", "EXCLUDE_OBJECT_START", "EXCLUDE_OBJECT_END", "EXCLUDE_OBJECT" -> excludeObjectCommand(command, args, fromFile)
            "BED_MESH_CALIBRATE" -> bedMeshCalibrate(args, fromFile)
            "BED_SCREWS_ADJUST", "SCREWS_TILT_CALCULATE", "PROBE_CALIBRATE", "TESTZ", "ACCEPT", "ADJUSTED", "ABORT", "SAVE_CONFIG" ->
                bedLevelingCommand(command, args, fromFile)
            else -> if (!runMacro(command, args, fromFile)) fail("Unknown command:\"$command\"", fromFile)
        }
    }

    private fun fail(message: String, fromFile: Boolean): Nothing {
        if (!fromFile) store("!! $message", "response").also { notifyAll("notify_gcode_response", JsonPrimitive("!! $message")) }
        throw RpcException(400, message)
    }

    private fun respond(message: String) {
        store(message, "response")
        notifyAll("notify_gcode_response", JsonPrimitive(message))
    }

    private fun store(message: String, type: String) {
        gcodeStore.addLast(buildJsonObject { put("message", message); put("time", now()); put("type", type) })
        if (gcodeStore.size > STORE_SIZE) gcodeStore.removeFirst()
    }

    // ---------------------------------------------------------------------------------------------
    // Optional sections: exclude_object and bed_mesh

    private val objects = mutableListOf<JsonObject>()
    private val excludedObjects = mutableListOf<String>()
    private var currentObject: String? = null
    private var meshProfile = ""
    private var meshMatrix = listOf(emptyList<Double>())

    private fun config() = (printerConfig + listOfNotNull(
        ("exclude_object" to emptyMap<String, String>()).takeIf { excludeObject },
        ("bed_mesh" to mapOf("mesh_min" to "10, 10", "mesh_max" to "225, 225", "probe_count" to "3, 3")).takeIf { bedMesh },
    ) + bedLevelingConfig()).mapValues { (section, values) -> values + savedConfig[section].orEmpty() }

    private fun optionalObjectNames() = listOfNotNull("exclude_object".takeIf { excludeObject }, "bed_mesh".takeIf { bedMesh })

    private fun inExcludedObject() = currentObject != null && currentObject in excludedObjects

    private fun resetObjects() {
        objects.clear()
        excludedObjects.clear()
        currentObject = null
    }

    private fun excludeObjectStatus() = buildJsonObject {
        put("objects", JsonArray(objects.toList()))
        put("excluded_objects", JsonArray(excludedObjects.map { JsonPrimitive(it) }))
        put("current_object", currentObject?.let { JsonPrimitive(it) } ?: JsonNull)
    }

    private fun excludeObjectCommand(command: String, args: Map<String, String>, fromFile: Boolean) {
        if (!excludeObject) fail("Unknown command:\"$command\"", fromFile)
        val name = args["NAME"]?.uppercase()
        when (command) {
            "EXCLUDE_OBJECT_DEFINE" -> objects += buildJsonObject {
                put("name", name ?: fail("Missing NAME", fromFile))
                args["CENTER"]?.let { center -> put("center", JsonArray(center.split(",").map { JsonPrimitive(it.trim().toDouble()) })) }
                args["POLYGON"]?.let { put("polygon", json.parseToJsonElement(it)) }
            }
            "EXCLUDE_OBJECT_START" -> currentObject = name
            "EXCLUDE_OBJECT_END" -> currentObject = null
            else -> when {
                name == null -> respond("Excluded objects: ${excludedObjects.joinToString(" ")}")
                objects.none { it.string("name") == name } -> fail("Unknown object: $name", fromFile)
                name !in excludedObjects -> excludedObjects += name
            }
        }
    }

    private fun bedMeshStatus() = buildJsonObject {
        val probed = meshMatrix.first().isNotEmpty()
        put("profile_name", meshProfile)
        put("mesh_min", JsonArray((if (probed) MESH_MIN else listOf(0.0, 0.0)).map { JsonPrimitive(it) }))
        put("mesh_max", JsonArray((if (probed) MESH_MAX else listOf(0.0, 0.0)).map { JsonPrimitive(it) }))
        val matrix = JsonArray(meshMatrix.map { it.toJson() })
        put("probed_matrix", matrix)
        put("mesh_matrix", matrix)
        putJsonObject("profiles") { if (probed) putJsonObject(meshProfile) { put("points", matrix) } }
    }

    // The bed model: tilted towards the front right and bowed in the middle, 3 by 3 points probed
    private fun bedMeshCalibrate(args: Map<String, String>, fromFile: Boolean) {
        if (!bedMesh) fail("Unknown command:\"BED_MESH_CALIBRATE\"", fromFile)
        if (homedAxes.length < 3) fail("Must home axis first", fromFile)
        meshProfile = args["PROFILE"] ?: "default"
        // Nothing is probed: each point comes from a fixed formula over the bed model, centred by
        // subtracting 117.5, plus zOffset, rounded to 0.001. Corner (row 0, column 0) has x = y =
        // -107.5, giving -0.0645 + 0.043 - 0.09245 + 0.05 = -0.064. The centre point gives 0.05.
        meshMatrix = (0..2).map { row ->
            (0..2).map { column ->
                val x = MESH_MIN[0] + (MESH_MAX[0] - MESH_MIN[0]) * column / 2 - 117.5
                val y = MESH_MIN[1] + (MESH_MAX[1] - MESH_MIN[1]) * row / 2 - 117.5
                (0.0006 * x - 0.0004 * y - 0.000004 * (x * x + y * y) + 0.05 + zOffset).let { (it * 1000).roundToInt() / 1000.0 }
            }
        }
        respond("Mesh Bed Leveling Complete")
    }

    // ---------------------------------------------------------------------------------------------
    // Bed levelling: with [bedLeveling] the probe is the Z endstop and `[bed_screws]` and
    // `[screws_tilt_adjust]` (M3 screws) stand at four points whose bed heights are [screwHeights].
    // BED_SCREWS_ADJUST goes from screw to screw (ACCEPT, ADJUSTED, ABORT), SCREWS_TILT_CALCULATE
    // probes the screws and tells the turns to the first one's height. PROBE_CALIBRATE probes and
    // starts a manual probe: TESTZ moves the nozzle (by a distance, or halfway to the nearest
    // position tested above or below), ACCEPT leaves the probe's offset pending, ABORT ends it.
    // SAVE_CONFIG writes what is pending and restarts.

    /** The bed's height at each screw, which the probe finds there. */
    val screwHeights = mutableListOf(0.0, 0.12, -0.08, 0.25)
    private val screwPositions = listOf(30 to 30, 205 to 30, 205 to 205, 30 to 205)
    private var bedScrewsActive = false
    private var currentScrew = 0
    private var acceptedScrews = 0
    private var screwsTiltResults = JsonObject(emptyMap())
    private var manualProbeActive = false
    private val testedZ = java.util.TreeSet<Double>()
    // Sections SAVE_CONFIG wrote over the configured ones
    private val savedConfig = mutableMapOf<String, Map<String, String>>()

    private fun bedLevelingConfig() = if (!bedLeveling) emptyMap() else {
        val screws = screwPositions.withIndex().associate { (i, p) -> "screw${i + 1}" to "${p.first},${p.second}" }
        mapOf(
            "stepper_z" to mapOf("endstop_pin" to "probe:z_virtual_endstop"),
            "bed_screws" to screws,
            "screws_tilt_adjust" to screws + ("screw_thread" to "CW-M3"),
        )
    }

    private fun bedLevelingObjectNames() = listOf("bed_screws", "screws_tilt_adjust").filter { bedLeveling } + "manual_probe"

    private fun bedLevelingStatus(name: String) = when (name) {
        "bed_screws" -> buildJsonObject {
            put("is_active", bedScrewsActive)
            put("state", if (bedScrewsActive) JsonPrimitive("adjust") else JsonNull)
            put("current_screw", currentScrew)
            put("accepted_screws", acceptedScrews)
        }
        "screws_tilt_adjust" -> buildJsonObject { put("error", false); put("max_deviation", JsonNull); put("results", screwsTiltResults) }
        else -> buildJsonObject {
            put("is_active", manualProbeActive)
            put("z_position", position[2])
            put("z_position_lower", testedZ.lower(position[2])?.let { JsonPrimitive(it) } ?: JsonNull)
            put("z_position_upper", testedZ.higher(position[2])?.let { JsonPrimitive(it) } ?: JsonNull)
        }
    }

    private fun bedLevelingCommand(command: String, args: Map<String, String>, fromFile: Boolean) {
        fun unknown(): Nothing = fail("Unknown command:\"$command\"", fromFile)
        fun homed() = if (homedAxes != "xyz") fail("Must home axis first", fromFile) else Unit
        when (command) {
            "BED_SCREWS_ADJUST" -> {
                if (!bedLeveling) unknown()
                homed()
                bedScrewsActive = true
                currentScrew = 0
                acceptedScrews = 0
                respond("Adjust screw1 at ${screwPositions[0].first},${screwPositions[0].second}")
            }
            "SCREWS_TILT_CALCULATE" -> {
                if (!bedLeveling) unknown()
                homed()
                val heights = screwHeights.map { PROBE_TRIGGER_Z + it }
                screwsTiltResults = buildJsonObject {
                    heights.forEachIndexed { i, z ->
                        // Turns of an M3 screw (0.5 mm each) to bring it to the first one's height, as hours:minutes
                        val turns = (heights[0] - z).takeIf { abs(it) >= 0.001 }?.div(0.5) ?: 0.0
                        // Each turn is 0.5 mm. With the default heights, screw2 sits 0.12 above
                        // screw1, giving turns -0.24: 0 full turns and 14 minutes, shown as CCW
                        // 00:14. Differences below 0.001 count as no turn, shown as CW 00:00.
                        val full = abs(turns).toInt()
                        val adjust = String.format(Locale.ROOT, "%02d:%02d", full, ((abs(turns) - full) * 60).roundToInt())
                        putJsonObject("screw${i + 1}") { put("z", z); put("sign", if (turns >= 0) "CW" else "CCW"); put("adjust", adjust); put("is_base", i == 0) }
                        respond("screw${i + 1}${if (i == 0) " (base)" else ""} : z=${String.format(Locale.ROOT, "%.5f", z)} : adjust ${if (turns >= 0) "CW" else "CCW"} $adjust")
                    }
                }
            }
            "PROBE_CALIBRATE" -> {
                homed()
                position[2] = PROBE_TRIGGER_Z
                testedZ.clear()
                manualProbeActive = true
                respond("probe at ${position[0]},${position[1]} is z=$PROBE_TRIGGER_Z\nStarting manual Z probe. Use TESTZ to adjust position.\nFinish with ACCEPT or ABORT command.")
            }
            "TESTZ" -> {
                if (!manualProbeActive) unknown()
                val z = position[2]
                testedZ += z
                // "+" or "-" moves halfway to the nearest tested height on that side, "++" or "--"
                // moves all the way to it, and a number moves by that amount. Both bisect steps
                // are capped at BISECT_MAX. From 1.5 with nothing tested above, "+" goes to
                // min(MAX_VALUE, 1.7) = 1.7.
                val next = when (val request = args["Z"] ?: fail("Missing Z", fromFile)) {
                    "+", "++" -> minOf(testedZ.higher(z)?.let { if (request == "+") (it + z) / 2 else it } ?: Double.MAX_VALUE, z + BISECT_MAX)
                    "-", "--" -> maxOf(testedZ.lower(z)?.let { if (request == "-") (it + z) / 2 else it } ?: -Double.MAX_VALUE, z - BISECT_MAX)
                    else -> z + (request.toDoubleOrNull() ?: fail("Unable to parse '$request' as a float", fromFile))
                }
                position[2] = next
                respond("Z position: ${testedZ.lower(next) ?: "?"} --> $next <-- ${testedZ.higher(next) ?: "?"}")
            }
            "ACCEPT", "ADJUSTED", "ABORT" -> when {
                manualProbeActive && command != "ADJUSTED" -> {
                    manualProbeActive = false
                    if (command == "ACCEPT") {
                        // The probe's z_offset is PROBE_TRIGGER_Z minus the nozzle height
                        // accepted. Accepting at Z 0.3 leaves "1.200" pending until SAVE_CONFIG.
                        val offset = String.format(Locale.ROOT, "%.3f", PROBE_TRIGGER_Z - position[2])
                        pendingConfig["probe"] = mapOf("z_offset" to offset)
                        respond("probe: z_offset: $offset\nThe SAVE_CONFIG command will update the printer config file\nwith the above and restart the printer.")
                    }
                }
                bedScrewsActive -> if (command == "ABORT") {
                    bedScrewsActive = false
                } else if (command == "ACCEPT" && ++acceptedScrews >= screwPositions.size) {
                    bedScrewsActive = false
                    respond("Bed screws tool completed successfully")
                } else {
                    if (command == "ADJUSTED") acceptedScrews = 0
                    currentScrew = (currentScrew + 1) % screwPositions.size
                    respond("Adjust screw${currentScrew + 1} at ${screwPositions[currentScrew].first},${screwPositions[currentScrew].second}")
                }
                else -> unknown()
            }
            "SAVE_CONFIG" -> if (pendingConfig.isNotEmpty()) {
                // SAVE_CONFIG does nothing when nothing is pending. Otherwise it merges the
                // pending sections into savedConfig (which config() lays over the configured
                // values), rewrites printer.cfg, ends both tools and restarts.
                pendingConfig.forEach { (section, values) -> savedConfig[section] = savedConfig[section].orEmpty() + values }
                pendingConfig.clear()
                writeConfigFile()
                manualProbeActive = false
                bedScrewsActive = false
                restart()
            }
        }
    }

    private fun writeConfigFile() = roots.getValue("config").resolve("printer.cfg").writeText(config().entries.joinToString("\n\n") { (section, values) ->
        "[$section]\n" + values.entries.joinToString("\n") { "${it.key}: ${it.value}" }
    })

    // ---------------------------------------------------------------------------------------------
    // A PWM output pin: SET_PIN sets its value from 0 to 1, which it reports

    private var pwmPinValue = 0.0

    private fun pwmPinStatus() = buildJsonObject { put("value", pwmPinValue) }

    private fun setPwmPin(args: Map<String, String>, fromFile: Boolean) {
        if (args["PIN"] != PWM_PIN.substringAfter(" ")) fail("Unknown pin '${args["PIN"]}'", fromFile)
        val value = args["VALUE"]?.toDoubleOrNull() ?: fail("Unable to parse '${args["VALUE"]}' as a number", fromFile)
        if (value !in 0.0..1.0) fail("SET_PIN VALUE $value out of range (0.0:1.0)", fromFile)
        pwmPinValue = value
    }

    // ---------------------------------------------------------------------------------------------
    // Files

    /** The file for "root/path" or (root, path), null when it lies outside the roots. */
    private fun fileOf(rootAndPath: String) = fileOf(rootAndPath.substringBefore("/"), rootAndPath.substringAfter("/", ""))

    private fun fileOf(rootName: String, path: String): File? {
        val dir = roots[rootName] ?: return null
        // Canonicalising first resolves ".." segments, so a path that climbs out of its root gives
        // null rather than a file outside it.
        val file = File(dir, path).canonicalFile
        return file.takeIf { it.startsWith(dir.canonicalFile) }
    }

    private fun fileItem(file: File, rootDir: File) = buildJsonObject {
        put("path", file.relativeTo(rootDir).invariantSeparatorsPath)
        put("modified", file.lastModified() / 1000.0)
        put("size", if (file.isFile) file.length() else 4096)
        put("permissions", "rw")
    }

    private fun fileChanged(action: String, file: File): JsonObject {
        val rootName = roots.entries.first { file.canonicalFile.startsWith(it.value.canonicalFile) }.key
        val item = buildJsonObject {
            put("root", rootName)
            fileItem(file, roots.getValue(rootName)).forEach { (k, v) -> put(k, v) }
        }
        notifyAll("notify_filelist_changed", buildJsonObject { put("action", action); put("item", item) })
        return buildJsonObject { put("item", item); put("action", action) }
    }

    private fun metadata(filename: String, file: File) = buildJsonObject {
        put("filename", filename)
        put("size", file.length())
        put("modified", file.lastModified() / 1000.0)
        // The uuid is name-based on the absolute path, so it stays the same for the file across
        // calls and changes only if the path changes.
        put("uuid", UUID.nameUUIDFromBytes(file.absolutePath.toByteArray()).toString())
        put("gcode_start_byte", 0)
        put("gcode_end_byte", file.length())
        // Estimated time as the stand-in prints, and the first temperatures the file sets
        put("estimated_time", printSeconds)
        // The estimated time is printSeconds rather than a slicer figure. The first-layer
        // temperatures come from the first M104/M109 and M140/M190 S values within the first 200
        // lines; a file setting them later reports none.
        file.useLines { lines ->
            var extruder: Double? = null
            var bed: Double? = null
            for (line in lines.take(200)) {
                val s = Regex("S(\\d+(\\.\\d+)?)").find(line)?.groupValues?.get(1)?.toDoubleOrNull()
                when (line.substringBefore(" ").uppercase()) {
                    "M104", "M109" -> extruder = extruder ?: s
                    "M140", "M190" -> bed = bed ?: s
                }
            }
            extruder?.let { put("first_layer_extr_temp", it) }
            bed?.let { put("first_layer_bed_temp", it) }
        }
        history.lastOrNull { it.filename == filename }?.let { put("job_id", it.id); put("print_start_time", it.startTime) }
        put("thumbnails", thumbnails(file))
    }

    // ---------------------------------------------------------------------------------------------
    // Thumbnails

    /** Files and folders starting with a dot (such as `.thumbs`) are left out of listings. */
    private fun isHidden(file: File, dir: File) = file.relativeTo(dir).invariantSeparatorsPath.split("/").any { it.startsWith(".") }

    /**
     * The PNGs the G-code embeds (`; thumbnail begin WxH LENGTH`, base64 lines, `; thumbnail end`),
     * extracted into `.thumbs/<name>-WxH.png` beside it and listed relative to its folder.
     */
    private fun thumbnails(file: File) = JsonArray(file.useLines { lines ->
        var size: List<Int>? = null
        val data = StringBuilder()
        lines.mapNotNull { line ->
            val text = line.removePrefix(";").trim()
            when {
                text.startsWith("thumbnail begin") -> null.also {
                    size = text.split(" ").getOrNull(2)?.split("x")?.mapNotNull { it.toIntOrNull() }?.takeIf { it.size == 2 }
                    data.clear()
                }
                text.startsWith("thumbnail end") -> size?.let { (width, height) ->
                    val thumb = File(file.parentFile, ".thumbs/${file.nameWithoutExtension}-${width}x$height.png")
                    thumb.parentFile.mkdirs()
                    thumb.writeBytes(Base64.getDecoder().decode(data.toString()))
                    size = null
                    buildJsonObject {
                        put("width", width); put("height", height); put("size", thumb.length())
                        put("relative_path", thumb.relativeTo(file.parentFile).invariantSeparatorsPath)
                    }
                }
                size != null -> null.also { data.append(text) }
                else -> null
            }
        }.toList()
    })

    private suspend fun upload(call: ApplicationCall) {
        var rootName = "gcodes"
        var path = ""
        var startPrint = false
        var received: Pair<String, ByteArray>? = null
        // The whole upload is read into memory first. The last file part wins, and root, path and
        // print default to gcodes, the root folder and false.
        call.receiveMultipart(formFieldLimit = 512L * 1024 * 1024).forEachPart { part ->
            when (part) {
                is PartData.FormItem -> when (part.name) {
                    "root" -> rootName = part.value
                    "path" -> path = part.value
                    "print" -> startPrint = part.value == "true"
                }
                is PartData.FileItem -> received = (part.originalFileName ?: "upload.gcode") to part.provider().toInputStream().readBytes()
                else -> Unit
            }
            part.dispose()
        }
        val (name, bytes) = received ?: return call.respondText("""{"error":{"code":400,"message":"No file"}}""", ContentType.Application.Json, HttpStatusCode.BadRequest)
        val result = synchronized(lock) {
            val file = fileOf(rootName, listOf(path, name).filter { it.isNotEmpty() }.joinToString("/"))
                ?: return@synchronized null
            // A file being printed or paused cannot be overwritten; this gives null, so the client
            // gets 400 "Invalid upload".
            if (file == printFile && printState in ACTIVE_STATES) return@synchronized null
            file.parentFile.mkdirs()
            file.writeBytes(bytes)
            val item = fileChanged("create_file", file)
            // A failing startPrint, for example while another print is active or Klippy is not
            // ready, is swallowed here. The upload still succeeds, with print_started false.
            val started = startPrint && runCatching { startPrint(file.relativeTo(roots.getValue(rootName)).invariantSeparatorsPath) }.isSuccess
            buildJsonObject { item.forEach { (k, v) -> put(k, v) }; put("print_started", started); put("print_queued", false) }
        }
        if (result == null) call.respondText("""{"error":{"code":400,"message":"Invalid upload"}}""", ContentType.Application.Json, HttpStatusCode.BadRequest)
        else call.respondText(result.toString(), ContentType.Application.Json, HttpStatusCode.Created)
    }

    // ---------------------------------------------------------------------------------------------
    // Tools: a second extruder (extruder1) as an option, the active extruder switched by
    // ACTIVATE_EXTRUDER or T0/T1, extrusion refused below min_extrude_temp, and a Z tilt section
    // whose Z_TILT_ADJUST needs the axes homed

    private var activeExtruder = "extruder"
    private var zTiltApplied = false

    init {
        (1 until extruders).forEach { heaters["extruder$it"] = Heater() }
    }

    private val printerConfig = CONFIG + (0 until extruders).associate { i ->
        (if (i == 0) "extruder" else "extruder$i") to CONFIG.getValue("extruder") + ("min_extrude_temp" to minExtrudeTemp.toString())
    } + ("z_tilt" to mapOf("retries" to "5", "retry_tolerance" to "0.0075"))

    /** A printer object's status as it is reported now, e.g. "toolhead". */
    fun status(name: String): JsonObject = synchronized(lock) { objectStatus(name, null) }

    private fun toolObjectNames() = (1 until extruders).map { "extruder$it" } + "z_tilt"

    private fun activateExtruder(name: String?, fromFile: Boolean) {
        if (name == null || !name.startsWith("extruder") || name !in heaters) fail("'$name' is not a valid extruder.", fromFile)
        activeExtruder = name
    }

    private fun checkExtrude(fromFile: Boolean) {
        if (heaters.getValue(activeExtruder).temperature < minExtrudeTemp) fail("Extrude below minimum temp", fromFile)
    }

    private fun zTiltAdjust(fromFile: Boolean) {
        if (homedAxes != "xyz") fail("Must home axis first", fromFile)
        respond("Making the following Z adjustments: stepper_z = 0.000000 stepper_z1 = 0.000000")
        zTiltApplied = true
    }

    // ---------------------------------------------------------------------------------------------
    // A webcam at /webcam/: an MJPEG stream (?action=stream, 10 frames a second) and snapshots
    // (?action=snapshot), each frame drawn from the printer: its left half red, greener the hotter
    // the extruder, its right half blue. Listed in the webcams database with [webcam].

    /** The webcam's streams open now. */
    val openWebcamStreams = AtomicInteger()

    /** The webcam's snapshots served so far. */
    val webcamSnapshots = AtomicInteger()

    private val webcamEntry = buildJsonObject {
        put("name", "Stand-in cam")
        put("service", "mjpegstreamer")
        put("stream_url", "/webcam/?action=stream")
        put("snapshot_url", "/webcam/?action=snapshot")
    }

    private fun Route.webcamRoutes() = get("/webcam/") {
        when (call.request.queryParameters["action"]) {
            "snapshot" -> call.respondBytes(webcamFrame().also { webcamSnapshots.incrementAndGet() }, ContentType.Image.JPEG)
            "stream" -> call.respondBytesWriter(MjpegContentType) {
                openWebcamStreams.incrementAndGet()
                try {
                    writeMjpeg { webcamFrame() }
                } finally {
                    openWebcamStreams.decrementAndGet()
                }
            }

            else -> call.respondText("Unknown action", status = HttpStatusCode.NotFound)
        }
    }

    /**
     * Each frame is drawn from the extruder's current temperature against MAX_TEMP, read under
     * lock because tick changes it.
     */
    private fun webcamFrame() = webcamFrame(synchronized(lock) { heaters.getValue("extruder").temperature }, MAX_TEMP)

    // ---------------------------------------------------------------------------------------------

    private fun now() = System.currentTimeMillis() / 1000.0

    private fun Double.round2() = (this * 100).roundToInt() / 100.0

    private fun Collection<Double>.toJson() = JsonArray(map { JsonPrimitive(it) })

    private fun JsonObject.string(key: String) = (this[key] as? JsonPrimitive)?.contentOrNull

    private fun JsonObject.int(key: String) = (this[key] as? JsonPrimitive)?.let { it.intOrNull ?: it.doubleOrNull?.toInt() }

    private fun JsonObject.double(key: String) = (this[key] as? JsonPrimitive)?.doubleOrNull

    private fun JsonObject.withPath(keys: List<String>, value: JsonElement): JsonObject = JsonObject(
        this + (keys.first() to if (keys.size == 1) value else ((this[keys.first()] as? JsonObject).orEmpty().withPath(keys.drop(1), value)))
    )

    private fun JsonObject?.orEmpty() = this ?: JsonObject(emptyMap())

    // ---------------------------------------------------------------------------------------------
    // G-code macros: a [gcode_macro NAME] section of the config runs its gcode with the command's
    // parameters filled in where the template reads {params.X}, through the filters default(...),
    // int and float

    private fun runMacro(name: String, args: Map<String, String>, fromFile: Boolean): Boolean {
        // Klipper renders macro templates with Jinja2, but here only {params.X} with the filters
        // default(...), int and float is substituted. Other template syntax passes through as text
        // to runLine. A missing parameter with no default becomes empty; with int it becomes 0.
        val template = config()["gcode_macro $name"]?.get("gcode") ?: return false
        val script = MACRO_PARAM.replace(template) { match ->
            match.groupValues[2].split("|").map { it.trim() }.filter { it.isNotEmpty() }.fold(args[match.groupValues[1]]) { value, filter ->
                when {
                    filter.startsWith("default(") -> value ?: filter.removePrefix("default(").removeSuffix(")")
                    filter == "int" -> (value?.toDoubleOrNull() ?: 0.0).toInt().toString()
                    filter == "float" -> (value?.toDoubleOrNull() ?: 0.0).toString()
                    else -> value
                }
            }.orEmpty()
        }
        script.lines().map { it.trim() }.filter { it.isNotEmpty() }.forEach { runLine(it, fromFile) }
        return true
    }

    companion object {
        /**
         * Matches {params.NAME} followed by any number of "|filter" or "|filter(arg)" parts. For
         * example, "{params.TEMP|default(60)|int}" with no TEMP argument gives "60".
         */
        private val MACRO_PARAM = Regex("\\{\\s*params\\.(\\w+)((?:\\s*\\|\\s*\\w+(?:\\([^)]*\\))?)*)\\s*}")
        private const val AMBIENT = 22.0
        private const val MAX_TEMP = 300.0
        private const val HEAT_RATE = 1.5
        private const val TICK_MS = 250L
        private const val KLIPPY_DELAY_MS = 500L
        private const val STORE_SIZE = 1200
        private val ACTIVE_STATES = listOf("printing", "paused")
        private val MESH_MIN = listOf(10.0, 10.0)
        private val MESH_MAX = listOf(225.0, 225.0)
        private val SERVICES = listOf("klipper", "moonraker")
        private const val PWM_PIN = "output_pin buzzer"
        // The nozzle's height where the probe triggers over the bed, and Klipper's largest TESTZ bisect step
        private const val PROBE_TRIGGER_Z = 1.5
        private const val BISECT_MAX = 0.2
        private val CONFIG = mapOf(
            "printer" to mapOf("kinematics" to "cartesian", "max_velocity" to "300", "max_accel" to "3000"),
            "extruder" to mapOf("nozzle_diameter" to "0.400", "filament_diameter" to "1.750", "max_temp" to "300"),
            "heater_bed" to mapOf("max_temp" to "120"),
            "fan" to mapOf("pin" to "PA8"),
            "probe" to mapOf("pin" to "PA1", "z_offset" to "2.000"),
            "led chamber_light" to mapOf("red_pin" to "PB1", "green_pin" to "PB2", "blue_pin" to "PB3", "white_pin" to "PB4"),
            "virtual_sdcard" to mapOf("path" to "~/printer_data/gcodes"),
            PWM_PIN to mapOf("pin" to "PA9", "pwm" to "true"),
            "gcode_macro SET_BED_TEMP" to mapOf("description" to "Heats the bed", "gcode" to "M140 S{params.TEMP|default(60)|int}"),
        )
    }
}
