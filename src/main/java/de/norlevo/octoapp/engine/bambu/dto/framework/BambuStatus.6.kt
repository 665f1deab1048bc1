package de.norlevo.octoapp.engine.bambu.dto.framework

import de.norlevo.octoapp.engine.framework.connection.PrinterStatus
import kotlinx.serialization.json.JsonElement
import kotlin.time.Clock
import kotlin.time.Instant
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

/**
 * Every payload field is nullable with a null default, so a report that carries only some keys
 * still decodes, and absent keys read as null. serverTime is never read from the payload: it is
 * stamped with the current clock whenever an instance is built without it, while copy() keeps the
 * existing value.
 */
@Serializable
data class BambuStatus(
    @Transient override val serverTime: Instant = Clock.System.now(),
    val ams: Ams? = null,
    @SerialName("ams_rfid_status") val amsRfidStatus: Int? = null,
    @SerialName("ams_status") val amsStatus: Int? = null,
    @SerialName("aux_part_fan") val auxPartFan: Boolean? = null,
    @SerialName("bed_target_temper") val bedTargetTemper: Double? = null,
    @SerialName("bed_temper") val bedTemper: Double? = null,
    @SerialName("big_fan1_speed") val bigFan1Speed: String? = null,
    @SerialName("big_fan2_speed") val bigFan2Speed: String? = null,
    @SerialName("chamber_temper") val chamberTemper: Double? = null,
    val command: String? = null,
    @SerialName("cooling_fan_speed") val coolingFanSpeed: String? = null,
    val device: Device? = null,
    val extruder: Extruder? = null,
    @SerialName("fail_reason") val failReason: String? = null,
    @SerialName("fan_gear") val fanGear: Int? = null,
    @SerialName("filam_bak") val filamBak: List<JsonElement>? = null,
    @SerialName("force_upgrade") val forceUpgrade: Boolean? = null,
    @SerialName("gcode_file") val gcodeFile: String? = null,
    @SerialName("gcode_file_prepare_percent") val gcodeFilePreparePercent: String? = null,
    @SerialName("gcode_start_time") val gcodeStartTime: String? = null,
    @SerialName("gcode_state") val gcodeState: String? = null,
    @SerialName("heatbreak_fan_speed") val heatbreakFanSpeed: String? = null,
    val hms: List<JsonElement>? = null,
    @SerialName("home_flag") val homeFlag: Int? = null,
    @SerialName("hw_switch_state") val hwSwitchState: Int? = null,
    val ipcam: Ipcam? = null,
    @SerialName("layer_num") val layerNum: Int? = null,
    val lifecycle: String? = null,
    @SerialName("lights_report") val lightsReport: List<LightsReport>? = null,
    val maintain: Int? = null,
    @SerialName("mc_percent") val mcPercent: Int? = null,
    @SerialName("mc_print_error_code") val mcPrintErrorCode: String? = null,
    @SerialName("mc_print_stage") val mcPrintStage: String? = null,
    @SerialName("mc_print_sub_stage") val mcPrintSubStage: Int? = null,
    @SerialName("mc_remaining_time") val mcRemainingTime: Long? = null,
    @SerialName("mc_print_line_number") val mcPrintLineNumber: Int? = null,
    @SerialName("mess_production_state") val messProductionState: String? = null,
    @SerialName("nozzle_diameter") val nozzleDiameter: String? = null,
    @SerialName("nozzle_target_temper") val nozzleTargetTemper: Double? = null,
    @SerialName("nozzle_temper") val nozzleTemper: Double? = null,
    val online: Online? = null,
    @SerialName("print_error") val printError: Int? = null,
    @SerialName("print_gcode_action") val printGcodeAction: Int? = null,
    @SerialName("print_real_action") val printRealAction: Int? = null,
    @SerialName("print_type") val printType: String? = null,
    @SerialName("profile_id") val profileId: String? = null,
    @SerialName("project_id") val projectId: String? = null,
    @SerialName("queue_number") val queueNumber: Int? = null,
    val sdcard: Boolean? = null,
    @SerialName("sequence_id") val sequenceId: String? = null,
    @SerialName("spd_lvl") val spdLvl: Int? = null,
    @SerialName("spd_mag") val spdMag: Int? = null,
    val stg: List<JsonElement>? = null,
    @SerialName("stg_cur") val stgCur: Int? = null,
    @SerialName("subtask_id") val subtaskId: String? = null,
    @SerialName("subtask_name") val subtaskName: String? = null,
    @SerialName("task_id") val taskId: String? = null,
    @SerialName("total_layer_num") val totalLayerNum: Int? = null,
    @SerialName("upgrade_state") val upgradeState: UpgradeState? = null,
    val upload: Upload? = null,
    @SerialName("vt_tray") val vtTray: VtTray? = null,
    @SerialName("wifi_signal") val wifiSignal: String? = null,
    val xcam: Xcam? = null,
    @SerialName("xcam_status") val xcamStatus: String? = null,
) : PrinterStatus {

    // ctc, mcu, nozzle and support have no default, so a device object missing any of them makes
    // decoding of the whole status fail. Inside this class, Extruder refers to the nested
    // Device.Extruder, not to BambuStatus.Extruder.
    @Serializable
    data class Device(
        val bed: Bed? = null,
        val chamberMcuType: Int? = null,
        val ctc: Ctc,
        val extruder: Extruder? = null,
        val fan: Fan? = null,
        val mcu: Mcu,
        val nozzle: Nozzle,
        val pump: Pump? = null,
        val support: Support
    ) {
        @Serializable
        data class Bed(
            val temp: Int? = null,
            val type: String? = null
        )

        /**
         * info and modules are required when ctc is present.
         */
        @Serializable
        data class Ctc(
            val info: Info,
            val modules: List<Module>
        ) {
            @Serializable
            data class Info(
                val temp: Int? = null
            )

            /**
             * addr, plugType, seq and targetTemp are required; only temp may be absent.
             */
            @Serializable
            data class Module(
                val addr: Int,
                val plugType: Int,
                val seq: Int,
                val targetTemp: Int,
                val temp: Int? = null
            )
        }

        @Serializable
        data class Extruder(
            val info: List<Info>,
            val state: Int
        ) {
            /**
             * All nine values are required integers, so one missing or non-integer entry fails the
             * decode.
             */
            @Serializable
            data class Info(
                val hnow: Int,
                val hpre: Int,
                val hpst: Int,
                val id: Int,
                val snow: Int,
                val spre: Int,
                val spst: Int,
                val target: Int,
                val temp: Int
            )
        }

        @Serializable
        data class Fan(
            val airduct: Airduct? = null
        ) {
            @Serializable
            data class Airduct(
                val modeList: List<Int>
            )
        }

        /**
         * All three version fields are required.
         */
        @Serializable
        data class Mcu(
            val newVer: Int,
            val ota: Int,
            val version: Int
        )

        /**
         * exist and info are required even when the rest of the nozzle block is missing.
         */
        @Serializable
        data class Nozzle(
            val exist: Int,
            val info: List<Info>,
            val nozzleRack: NozzleRack? = null,
            val state: Int? = null,
            val type: Int? = null
        ) {
            /**
             * id, stat, temp and type are required. packId stays raw JSON so any value shape is
             * accepted.
             */
            @Serializable
            data class Info(
                val diameter: Double? = null,
                val id: Int,
                val packId: JsonElement? = null,
                val stat: Int,
                val temp: Int,
                val type: String
            )

            /**
             * Every field is kept as a raw JsonElement, so any value shape decodes and typed
             * reading is left to callers.
             */
            @Serializable
            data class NozzleRack(
                val currentType: JsonElement? = null,
                val currentVolume: JsonElement? = null,
                val currentDiameter: JsonElement? = null,
                val rackId: JsonElement? = null,
                val sendAction: JsonElement? = null,
                val state: JsonElement? = null,
                val supportList: JsonElement? = null
            )
        }

        /**
         * Both fields are required whenever a pump object is present.
         */
        @Serializable
        data class Pump(
            val exist: Int,
            val state: Int
        )

        @Serializable
        data class Support(
            val version: Int,
            val xcam: Xcam
        ) {
            @Serializable
            data class Xcam(
                val CShelfDetect: Boolean? = null,
                val allow_aliens_prtc: Boolean,
                val buildplate_marker_detector: Boolean,
                val cham_bright_ctrl: Boolean? = null,
                val first_layer_insp: Boolean,
                val laser_recolla_detect: Boolean,
                val nozzle_blob_detect: Boolean,
                val pileup_detector: Boolean,
                val printing_monitor: Boolean,
                val spaghetti_detector: Boolean
            )
        }
    }

    // infos and useami are required. bed_td and nozzle_td can arrive both at this level and nested
    // in td, and both are decoded independently.
    @Serializable
    data class Extruder(
        val bed_td: Int? = null,
        val infos: List<Info>,
        val nozzle_td: Int? = null,
        val purgeCurI: Int? = null,
        val purgeTarI: Int? = null,
        val settingId: String? = null,
        val state: Int? = null,
        val targetBedTemp: Int? = null,
        val targetNozzleTemp: Int? = null,
        val td: Td? = null,
        val useami: Boolean
    ) {
        /**
         * id and tidx are required; state is optional.
         */
        @Serializable
        data class Info(
            val id: Int,
            val state: Int? = null,
            val tidx: Int
        )

        /**
         * Both values are optional and are independent of the same-named fields on the parent.
         */
        @Serializable
        data class Td(
            val bed_td: Int? = null,
            val nozzle_td: Int? = null
        )
    }

    @Serializable
    data class Ipcam(
        val ipcamDev: String? = null,
        val ipcamRecord: String? = null,
        val ipcamTimelapse: String? = null,
        val resolution: String? = null,
        val rtspUrl: String? = null,
        val tutkServer: String? = null
    )

    @Serializable
    data class LightsReport(
        val mode: String? = null,
        val node: String? = null
    )

    @Serializable
    data class Upload(
        val message: String? = null,
        val progress: Int? = null,
        val speed: Int? = null,
        val status: String? = null,
        val time_remaining: Int? = null
    )

    // first_layer_inspector and printing_monitor are required. Lidar_view is read under its name
    // as written.
    @Serializable
    data class Xcam(
        val Lidar_view: Boolean? = null,
        val cfg: String? = null,
        val first_layer_inspector: Boolean,
        val printing_monitor: Boolean
    )
}
