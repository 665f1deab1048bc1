/*
 * Models a Centauri2 printer's status as kotlinx.serialization data classes and merges partial
 * updates into a full picture. Every field is nullable with a null default, so a payload that
 * omits a key still decodes, and null means "not sent in this update". The top-level status holds
 * two groups, the device attributes and the runtime state, and each section has a backfill that
 * takes its own non-null values and fills the rest from an earlier instance. Callers are expected
 * to feed each newly decoded update through backfillWith against the last merged result, so values
 * keep accumulating across updates.
 */
package de.norlevo.octoapp.engine.centauri2.dto.framework

import de.norlevo.octoapp.engine.framework.connection.PrinterStatus
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlin.math.max

/**
 * Implements PrinterStatus; both groups default to empty instances, so decoding an empty object
 * gives a status with every leaf null.
 */
@Serializable
data class Centauri2Status(
    val attributes: Attributes = Attributes(),
    val runtimeState: RuntimeState = RuntimeState(),
) : PrinterStatus {

    /**
     * Merges this update onto [previous] group by group and returns a new instance without
     * changing either input. The argument should be the last merged status, not the last raw
     * update, or values sent only once will drop out again.
     */
    fun backfillWith(previous: Centauri2Status) = copy(
        attributes = attributes.backfill(previous.attributes),
        runtimeState = runtimeState.backfill(previous.runtimeState),
    )

    /**
     * Identity and hardware facts about the printer, each serialized under a snake_case key.
     */
    @Serializable
    data class Attributes(
        @SerialName("hostname")
        val hostname: String? = null,
        @SerialName("machine_model")
        val machineModel: String? = null,
        @SerialName("sn")
        val sn: String? = null,
        @SerialName("ip")
        val ip: String? = null,
        @SerialName("mac")
        val mac: String? = null,
        @SerialName("software_version")
        val softwareVersion: SoftwareVersion? = null,
        @SerialName("xyz_size")
        val xyzSize: String? = null,
        @SerialName("remaining_memory")
        val remainingMemory: Long? = null,
        @SerialName("camera_connected")
        val cameraConnected: Boolean? = null,
    ) {
        // Prefers otaVersion, then mcuVersion; socVersion is never used. The result is null when
        // softwareVersion is absent or when it has neither of those two values.
        val displayVersion get() = softwareVersion?.let { listOfNotNull(it.otaVersion, it.mcuVersion).firstOrNull() }

        // Swaps each null for the previous value one field at a time. softwareVersion is replaced
        // as a whole rather than merged, so an update carrying only mcu_version drops a previously
        // known ota_version.
        fun backfill(previous: Attributes) = Attributes(
            hostname = hostname ?: previous.hostname,
            machineModel = machineModel ?: previous.machineModel,
            sn = sn ?: previous.sn,
            ip = ip ?: previous.ip,
            mac = mac ?: previous.mac,
            softwareVersion = softwareVersion ?: previous.softwareVersion,
            xyzSize = xyzSize ?: previous.xyzSize,
            remainingMemory = remainingMemory ?: previous.remainingMemory,
            cameraConnected = cameraConnected ?: previous.cameraConnected
        )

        // Version strings reported by the device; any of them may be missing.
        @Serializable
        data class SoftwareVersion(
            @SerialName("mcu_version")
            val mcuVersion: String? = null,
            @SerialName("ota_version")
            val otaVersion: String? = null,
            @SerialName("soc_version")
            val socVersion: String? = null,
        )
    }

    /**
     * Live machine readings split into independent sections. Each section stays null unless its
     * key appears in the payload, so an update can carry only the sections that changed.
     */
    @Serializable
    data class RuntimeState(
        @SerialName("machine_status") val machineStatus: MachineStatus? = null,
        @SerialName("print_status") val printStatus: PrintStatus? = null,
        val extruder: Extruder? = null,
        @SerialName("heater_bed") val heaterBed: HeaterBed? = null,
        @SerialName("ztemperature_sensor") val zTemperatureSensor: ZTemperatureSensor? = null,
        val fans: Fans? = null,
        @SerialName("gcode_move") val gcodeMoveInf: GcodeMoveInf? = null,
        @SerialName("tool_head") val toolhead: Toolhead? = null,
        val led: Led? = null,
        @SerialName("canvas_info") val canvasInfo: CanvasInfo? = null
    ) {
        /**
         * Replaces all null values with their values from [previous]; present values are
         * backfilled from the previous state of the same section.
         */
        fun backfill(previous: RuntimeState) = RuntimeState(
            machineStatus = machineStatus?.let { it.backfill(previous.machineStatus ?: MachineStatus()) ?: previous.machineStatus }
                ?: previous.machineStatus,
            printStatus = printStatus?.let { it.backfill(previous.printStatus ?: PrintStatus()) ?: previous.printStatus }
                ?: previous.printStatus,
            extruder = extruder?.let { it.backfill(previous.extruder ?: Extruder()) ?: previous.extruder } ?: previous.extruder,
            heaterBed = heaterBed?.let { it.backfill(previous.heaterBed ?: HeaterBed()) ?: previous.heaterBed } ?: previous.heaterBed,
            zTemperatureSensor = zTemperatureSensor?.let { it.backfill(previous.zTemperatureSensor ?: ZTemperatureSensor()) ?: previous.zTemperatureSensor }
                ?: previous.zTemperatureSensor,
            fans = fans?.let { it.backfill(previous.fans ?: Fans()) ?: previous.fans } ?: previous.fans,
            gcodeMoveInf = gcodeMoveInf?.let { it.backfill(previous.gcodeMoveInf ?: GcodeMoveInf()) ?: previous.gcodeMoveInf }
                ?: previous.gcodeMoveInf,
            toolhead = toolhead?.let { it.backfill(previous.toolhead ?: Toolhead()) ?: previous.toolhead } ?: previous.toolhead,
            led = led?.let { it.backfill(previous.led ?: Led()) ?: previous.led } ?: previous.led,
            canvasInfo = canvasInfo?.let { it.backfill(previous.canvasInfo ?: CanvasInfo()) ?: previous.canvasInfo } ?: previous.canvasInfo,
        )
    }

    /**
     * Progress of the current job. Durations and remaining time are plain numbers with no unit
     * conversion here.
     */
    @Serializable
    data class PrintStatus(
        val filename: String? = null,
        val uuid: String? = null,
        @SerialName("current_layer")
        val currentLayer: Int? = null,
        @SerialName("total_layer")
        val totalLayer: Int? = null,
        @SerialName("print_duration")
        val printDuration: Long? = null,
        @SerialName("total_duration")
        val totalDuration: Long? = null,
        @SerialName("remaining_time_sec")
        val remainingTime: Long? = null,
        @SerialName("progress")
        val printProgress: Int? = null,
    ) {
        /**
         * Fills every value missing in this status with the one from [previous].
         */
        fun backfill(previous: PrintStatus) = PrintStatus(
            filename = filename ?: previous.filename,
            uuid = uuid ?: previous.uuid,
            currentLayer = currentLayer ?: previous.currentLayer,
            totalLayer = totalLayer ?: previous.totalLayer,
            printDuration = printDuration ?: previous.printDuration,
            totalDuration = totalDuration ?: previous.totalDuration,
            remainingTime = remainingTime ?: previous.remainingTime,
            printProgress = printProgress ?: previous.printProgress,
        )
    }

    /**
     * State of the material units. The canvas list is a single value: on backfill a received list
     * replaces the old one completely, so an empty list clears the known entries rather than
     * keeping them.
     */
    @Serializable
    data class CanvasInfo(
        @SerialName("active_canvas_id")
        val activeCanvasId: Int? = null,
        @SerialName("active_tray_id")
        val activeTrayId: Int? = null,
        @SerialName("auto_refill")
        val autoRefill: Boolean? = null,
        @SerialName("canvas_list")
        val canvasList: List<CanvasEntry>? = null
    ) {
        // Missing values are taken over from the previous state
        fun backfill(previous: CanvasInfo) = CanvasInfo(
            activeCanvasId = activeCanvasId ?: previous.activeCanvasId,
            activeTrayId = activeTrayId ?: previous.activeTrayId,
            autoRefill = autoRefill ?: previous.autoRefill,
            canvasList = canvasList ?: previous.canvasList
        )
    }

    /**
     * One material unit (canvas) with its trays.
     */
    @Serializable
    data class CanvasEntry(
        @SerialName("canvas_id")
        val canvasId: Int? = null,
        @SerialName("connected")
        val isConnected: Boolean = true,
        @SerialName("tray_list")
        val trayList: List<TrayInfo>? = null,
    )

    /**
     * One filament slot inside a canvas. TrayInfo has no backfill of its own, so trays only change
     * when a whole canvas_list is received.
     */
    @Serializable
    data class TrayInfo(
        /**
         * Tray id
         */
        @SerialName("tray_id")
        val trayId: Int? = null,

        /**
         * Brand of filament
         */
        val brand: String? = null,

        /**
         * Type of filament
         */
        @SerialName("filament_type")
        val filamentType: String? = null,

        /**
         * Name of the filament
         */
        @SerialName("filament_name")
        val filamentName: String? = null,

        /**
         * Color of the filament
         */
        @SerialName("filament_color")
        val filamentColor: String? = null,

        /**
         * Minimum nozzle temp
         */
        @SerialName("min_nozzle_temp")
        val minNozzleTemp: Int? = null,

        /**
         * Maximum nozzle temp
         */
        @SerialName("max_nozzle_temp")
        val maxNozzleTemp: Int? = null,

        /**
         * 0 is empty, 1 is loaded but not active, 2 is loaded and active
         */
        val status: Int? = null
    ) {

        /**
         * Each of the three flags below checks for exactly one status code. A null status or any
         * other code, for example 3, makes all three false.
         */
        val isEmpty
            get() = status == 0

        /**
         * True only for code 1, so a tray that is loaded and active reports false here.
         */
        val isLoaded
            get() = status == 1

        /**
         * True only for code 2.
         */
        val isActive
            get() = status == 2

        /**
         * Empty companion object; it lets extension members be declared on the type name TrayInfo
         * itself.
         */
        companion object
    }

    /**
     * Nozzle temperatures; current and target are merged independently, so a target-only update
     * keeps the last known current reading.
     */
    @Serializable
    data class Extruder(
        @SerialName("temperature")
        val currentTemp: Double? = null,
        @SerialName("target")
        val targetTemp: Double? = null
    ) {
        // Missing values are taken over from the previous state
        fun backfill(previous: Extruder) = Extruder(
            currentTemp = currentTemp ?: previous.currentTemp,
            targetTemp = targetTemp ?: previous.targetTemp,
        )
    }

    /**
     * Up to three fans, each nested under its own key and merged separately.
     */
    @Serializable
    data class Fans(
        @SerialName("fan") val fan: Fan? = null,
        @SerialName("aux_fan") val auxFan: Fan? = null,
        @SerialName("box_fan") val boxFan: Fan? = null,
    ) {
        /**
         * A single fan reading; the speed is a Double as decoded from the payload.
         */
        @Serializable
        data class Fan(val speed: Double? = null) {
            companion object

            /**
             * Truncates toward zero, so 0.7 becomes 0 and 99.9 becomes 99. It is null when no
             * speed is known.
             */
            val speedInt get() = speed?.toInt()

            // Fills a missing speed from the previous state
            fun backfill(previous: Fan) = Fan(
                speed = speed ?: previous.speed,
            )
        }

        /**
         * Empty companion object, available as a receiver for extension members on Fans.
         */
        companion object

        // Each fan present in this update is merged with its previous state, a missing one keeps the previous value
        fun backfill(previous: Fans) = Fans(
            fan = fan?.let { it.backfill(previous.fan ?: Fan()) } ?: previous.fan,
            auxFan = auxFan?.let { it.backfill(previous.auxFan ?: Fan()) } ?: previous.auxFan,
            boxFan = boxFan?.let { it.backfill(previous.boxFan ?: Fan()) } ?: previous.boxFan,
        )
    }

    /**
     * Position and speed of motion. maxSpeed has no SerialName, so it maps to the key "maxSpeed",
     * but the value sent in the payload is never read during a merge.
     */
    @Serializable
    data class GcodeMoveInf(
        val x: Float? = null,
        val y: Float? = null,
        val z: Float? = null,
        @SerialName("speed_mode") val speedMode: Int? = null,
        val speed: Float? = null,
        val maxSpeed: Float? = null,
    ) {

        /**
         * Empty companion object, available as a receiver for extension members.
         */
        companion object;

        // Missing values are taken from the previous status; maxSpeed is the largest speed seen so far
        fun backfill(previous: GcodeMoveInf) = GcodeMoveInf(
            x = x ?: previous.x,
            y = y ?: previous.y,
            z = z ?: previous.z,
            speedMode = speedMode ?: previous.speedMode,
            speed = speed ?: previous.speed,
            maxSpeed = max(speed ?: 0f, max(previous.speed ?: 0f, previous.maxSpeed ?: 0f)),
        )
    }

    /**
     * Bed temperatures, merged the same way as the extruder.
     */
    @Serializable
    data class HeaterBed(
        @SerialName("temperature") val currentTemp: Double? = null,
        @SerialName("target") val targetTemp: Double? = null,
    ) {
        /**
         * Empty companion object, available as a receiver for extension members.
         */
        companion object;

        /**
         * Each temperature falls back to the previous one on its own. For example, current 58.2
         * with a null target on top of target 60.0 gives 58.2 and 60.0.
         */
        fun backfill(previous: HeaterBed) = HeaterBed(
            currentTemp = currentTemp ?: previous.currentTemp,
            targetTemp = targetTemp ?: previous.targetTemp,
        )
    }

    /**
     * Light state as a raw integer code.
     */
    @Serializable
    data class Led(
        @SerialName("status")
        val status: Int? = null,
    ) {
        /**
         * Only code 1 counts as on; a null or any other code reads as off.
         */
        val isOn: Boolean get() = status == 1

        // Missing values are taken over from the previous state
        fun backfill(previous: Led) = Led(
            status = status ?: previous.status
        )
    }

    /**
     * Overall machine state codes. exceptionStatus is replaced as a whole list, so an empty list
     * clears earlier exceptions, while an absent list keeps them.
     */
    @Serializable
    data class MachineStatus(
        @SerialName("status")
        val status: Int? = null,
        @SerialName("sub_status")
        val subStatus: Int? = null,
        @SerialName("progress")
        val printProgress: Int? = null,
        @SerialName("exception_status")
        val exceptionStatus: List<Int>? = null,
    ) {
        // Missing values are taken over from the previous state
        fun backfill(previous: MachineStatus) = MachineStatus(
            status = status ?: previous.status,
            subStatus = subStatus ?: previous.subStatus,
            printProgress = printProgress ?: previous.printProgress,
            exceptionStatus = exceptionStatus ?: previous.exceptionStatus
        )
    }

    /**
     * Which axes are homed, kept as the raw string from the device.
     */
    @Serializable
    data class Toolhead(
        @SerialName("homed_axes")
        val homedAxes: String? = null
    ) {
        /**
         * A received empty string counts as present and replaces the previous value; only null
         * falls back.
         */
        fun backfill(previous: Toolhead) = Toolhead(
            homedAxes = homedAxes ?: previous.homedAxes,
        )
    }

    /**
     * The single temperature reading of the z sensor.
     */
    @Serializable
    data class ZTemperatureSensor(
        @SerialName("temperature")
        val currentTemp: Double? = null,
    ) {
        // Keeps this value if present, otherwise falls back to the previous one
        fun backfill(previous: ZTemperatureSensor) = ZTemperatureSensor(
            currentTemp = currentTemp ?: previous.currentTemp,
        )
    }
}
