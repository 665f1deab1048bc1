/*
 * Models the printer's "print" status report for decoding with kotlinx.serialization, with nested
 * types mirroring the report's sub-objects and almost every field nullable with a null default.
 * Only ExtruderInfo requires its keys. serverTime is @Transient, so decoding never fills it and it
 * must be set on the object after decoding. backfillWith then lays a new partial report over an
 * earlier status and builds a fresh immutable object, so no state is shared between instances. A
 * field survives later reports that omit it only if each new report is merged over the last merged
 * result rather than over the previous raw report.
 */
package de.norlevo.octoapp.engine.bambu.dto.framework

import de.norlevo.octoapp.engine.framework.connection.PrinterStatus
import de.norlevo.octoapp.engine.framework.json.SafeFloatSerializer
import kotlin.time.Instant
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import kotlinx.serialization.json.JsonElement

/**
 * The printer's "print" report. Reports are partial: every field is nullable with a null default,
 * and [backfillWith] merges a report over the previous one.
 */
@Serializable
data class BambuStatus(
    // Not part of the printer's report; the local time the report was received, never serialized
    @Transient val serverTime: Instant? = null,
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

    // Merges this status over an earlier one. Each field keeps this object's value when it is
    // non-null and otherwise takes the value from previous. For example, bedTemper null here and
    // 60.0 in previous gives 60.0, while 55.0 here gives 55.0. A null can therefore never clear a
    // value that was set before. Lists and nested objects such as lightsReport or ams are taken
    // whole from one side and are never merged element by element.
    fun backfillWith(previous: PrinterStatus): BambuStatus {
        // Any other PrinterStatus has none of these fields, so this object is returned unchanged
        // rather than copied.
        if (previous !is BambuStatus) {
            // On this path nothing is merged, so every null in this report stays null, serverTime
            // included. All values held by the earlier status are dropped. The first Bambu report
            // after a status of another type therefore starts with only the fields it carries
            // itself.
            return this
        }

        // The result keeps the newer receive time. A field added to the constructor must also be
        // listed here. Otherwise it falls back to its null default and is lost after every merge.
        return BambuStatus(
            serverTime = serverTime ?: previous.serverTime,
            ams = ams ?: previous.ams,
            amsRfidStatus = amsRfidStatus ?: previous.amsRfidStatus,
            amsStatus = amsStatus ?: previous.amsStatus,
            auxPartFan = auxPartFan ?: previous.auxPartFan,
            bedTargetTemper = bedTargetTemper ?: previous.bedTargetTemper,
            bedTemper = bedTemper ?: previous.bedTemper,
            bigFan1Speed = bigFan1Speed ?: previous.bigFan1Speed,
            bigFan2Speed = bigFan2Speed ?: previous.bigFan2Speed,
            chamberTemper = chamberTemper ?: previous.chamberTemper,
            command = command ?: previous.command,
            coolingFanSpeed = coolingFanSpeed ?: previous.coolingFanSpeed,
            device = device ?: previous.device,
            extruder = extruder ?: previous.extruder,
            failReason = failReason ?: previous.failReason,
            fanGear = fanGear ?: previous.fanGear,
            filamBak = filamBak ?: previous.filamBak,
            forceUpgrade = forceUpgrade ?: previous.forceUpgrade,
            gcodeFile = gcodeFile ?: previous.gcodeFile,
            gcodeFilePreparePercent = gcodeFilePreparePercent ?: previous.gcodeFilePreparePercent,
            gcodeStartTime = gcodeStartTime ?: previous.gcodeStartTime,
            gcodeState = gcodeState ?: previous.gcodeState,
            heatbreakFanSpeed = heatbreakFanSpeed ?: previous.heatbreakFanSpeed,
            hms = hms ?: previous.hms,
            homeFlag = homeFlag ?: previous.homeFlag,
            hwSwitchState = hwSwitchState ?: previous.hwSwitchState,
            ipcam = ipcam ?: previous.ipcam,
            layerNum = layerNum ?: previous.layerNum,
            lifecycle = lifecycle ?: previous.lifecycle,
            lightsReport = lightsReport ?: previous.lightsReport,
            maintain = maintain ?: previous.maintain,
            mcPercent = mcPercent ?: previous.mcPercent,
            mcPrintErrorCode = mcPrintErrorCode ?: previous.mcPrintErrorCode,
            mcPrintStage = mcPrintStage ?: previous.mcPrintStage,
            mcPrintSubStage = mcPrintSubStage ?: previous.mcPrintSubStage,
            mcRemainingTime = mcRemainingTime ?: previous.mcRemainingTime,
            mcPrintLineNumber = mcPrintLineNumber ?: previous.mcPrintLineNumber,
            messProductionState = messProductionState ?: previous.messProductionState,
            nozzleDiameter = nozzleDiameter ?: previous.nozzleDiameter,
            nozzleTargetTemper = nozzleTargetTemper ?: previous.nozzleTargetTemper,
            nozzleTemper = nozzleTemper ?: previous.nozzleTemper,
            online = online ?: previous.online,
            printError = printError ?: previous.printError,
            printGcodeAction = printGcodeAction ?: previous.printGcodeAction,
            printRealAction = printRealAction ?: previous.printRealAction,
            printType = printType ?: previous.printType,
            profileId = profileId ?: previous.profileId,
            projectId = projectId ?: previous.projectId,
            queueNumber = queueNumber ?: previous.queueNumber,
            sdcard = sdcard ?: previous.sdcard,
            sequenceId = sequenceId ?: previous.sequenceId,
            spdLvl = spdLvl ?: previous.spdLvl,
            spdMag = spdMag ?: previous.spdMag,
            stg = stg ?: previous.stg,
            stgCur = stgCur ?: previous.stgCur,
            subtaskId = subtaskId ?: previous.subtaskId,
            subtaskName = subtaskName ?: previous.subtaskName,
            taskId = taskId ?: previous.taskId,
            totalLayerNum = totalLayerNum ?: previous.totalLayerNum,
            upgradeState = upgradeState ?: previous.upgradeState,
            upload = upload ?: previous.upload,
            vtTray = vtTray ?: previous.vtTray,
            wifiSignal = wifiSignal ?: previous.wifiSignal,
            xcam = xcam ?: previous.xcam,
            xcamStatus = xcamStatus ?: previous.xcamStatus,
        )
    }

    // Holds the AMS block: the per-unit list in ams plus several fields named with a _bits suffix,
    // all kept as unparsed strings. backfillWith replaces this object as a whole. Suppose the
    // previous status had trayNow "1" and a new report carries an ams object without tray_now. The
    // merged trayNow is then null, because the earlier object is used only when the whole ams
    // object is missing. The same holds for each unit's tray list, which is never merged entry by
    // entry.
    @Serializable
    data class Ams(
        val ams: List<Am>? = null,
        @SerialName("ams_exist_bits")
        val amsExistBits: String? = null,
        @SerialName("insert_flag")
        val insertFlag: Boolean? = null,
        @SerialName("power_on_flag")
        val powerOnFlag: Boolean? = null,
        @SerialName("tray_exist_bits")
        val trayExistBits: String? = null,
        @SerialName("tray_is_bbl_bits")
        val trayIsBblBits: String? = null,
        @SerialName("tray_now")
        val trayNow: String? = null,
        @SerialName("tray_pre")
        val trayPre: String? = null,
        @SerialName("tray_read_done_bits")
        val trayReadDoneBits: String? = null,
        @SerialName("tray_reading_bits")
        val trayReadingBits: String? = null,
        @SerialName("tray_tar")
        val trayTar: String? = null,
        val version: Int? = null,
    ) {

        /**
         * The float fields use SafeFloatSerializer instead of the default float decoding. Like the
         * outer class, every field defaults to null.
         */
        @Serializable
        data class Am(
            @Serializable(SafeFloatSerializer::class)
            val humidity: Float? = null,
            @Serializable(SafeFloatSerializer::class)
            @SerialName("humidity_raw") val humidityRaw: Float? = null,
            val id: String? = null,
            @Serializable(SafeFloatSerializer::class)
            val temp: Float? = null,
            val tray: List<Tray>? = null
        ) {
            /**
             * Every field is optional, so a tray with any subset of keys decodes. SerialName maps
             * the snake_case wire keys to camelCase properties.
             */
            @Serializable
            data class Tray(
                @SerialName("bed_temp") val bedTemp: String? = null,
                @SerialName("bed_temp_type") val bedTempType: String? = null,
                @SerialName("cols") val cols: List<String>? = null,
                @SerialName("drying_temp") val dryingTemp: String? = null,
                @SerialName("drying_time") val dryingTime: String? = null,
                @SerialName("id") val id: String? = null,
                @SerialName("nozzle_temp_max") val nozzleTempMax: String? = null,
                @SerialName("nozzle_temp_min") val nozzleTempMin: String? = null,
                @SerialName("remain") val remain: Int? = null,
                @SerialName("tag_uid") val tagUid: String? = null,
                @SerialName("tray_color") val trayColor: String? = null,
                @SerialName("tray_diameter") val trayDiameter: String? = null,
                @SerialName("tray_id_name") val trayIdName: String? = null,
                @SerialName("tray_info_idx") val trayInfoIdx: String? = null,
                @SerialName("tray_sub_brands") val traySubBrands: String? = null,
                @SerialName("tray_type") val trayType: String? = null,
                @SerialName("tray_uuid") val trayUuid: String? = null,
                @SerialName("tray_weight") val trayWeight: String? = null,
                @SerialName("xcam_info") val xcamInfo: String? = null,
            )
        }
    }

    // Device

    @Serializable
    data class Device(
        val extruder: Extruder? = null,
    )

    /**
     * This type is used both at the top level and inside Device.
     */
    @Serializable
    data class Extruder(
        val info: List<ExtruderInfo>? = null,
        val state: Int? = null,
    )

    /**
     * id and temp have no defaults, so an info entry lacking either fails to decode.
     */
    @Serializable
    data class ExtruderInfo(
        val id: Int,
        val temp: Long,
    )

    /**
     * Missing keys decode to null rather than failing.
     */
    @Serializable
    data class Ipcam(
        @SerialName("ipcam_dev") val ipcamDev: String? = null,
        @SerialName("ipcam_record") val ipcamRecord: String? = null,
        val resolution: String? = null,
        val timelapse: String? = null
    )

    // One entry of the lightsReport list, with mode and node as optional plain strings.
    // backfillWith swaps the list as a whole. If the previous status listed two entries and a new
    // report lists only one, the merged status holds just that one entry, and the other is not
    // carried over.
    @Serializable
    data class LightsReport(
        val mode: String? = null,
        val node: String? = null,
    )

    // Each field defaults to null, so a missing key reads as null rather than false or 0. Like the
    // other nested objects, it is merged as one value. A new online object with only version set
    // replaces the earlier one, which leaves ahb and rfid null even if they were known before.
    @Serializable
    data class Online(
        val ahb: Boolean? = null,
        val rfid: Boolean? = null,
        val version: Int? = null,
    )

    /**
     * Keys are spelled out in snake_case. sequence_id decodes as Int here but as String in the
     * other two classes, and progress is a String, so don't share types across them.
     */
    @Serializable
    data class UpgradeState(
        @SerialName("ahb_new_version_number") val ahbNewVersionNumber: String? = null,
        @SerialName("ams_new_version_number") val amsNewVersionNumber: String? = null,
        @SerialName("consistency_request") val consistencyRequest: Boolean? = null,
        @SerialName("dis_state") val disState: Int? = null,
        @SerialName("err_code") val errCode: Int? = null,
        @SerialName("force_upgrade") val forceUpgrade: Boolean? = null,
        @SerialName("message") val message: String? = null,
        @SerialName("module") val module: String? = null,
        @SerialName("new_version_state") val newVersionState: Int? = null,
        @SerialName("ota_new_version_number") val otaNewVersionNumber: String? = null,
        @SerialName("progress") val progress: String? = null,
        @SerialName("sequence_id") val sequenceId: Int? = null,
        @SerialName("status") val status: String? = null,
    )

    /**
     * Every field defaults to null, so decoding tolerates any missing key.
     */
    @Serializable
    data class Upload(
        @SerialName("file_size")
        val fileSize: Int? = null,
        @SerialName("finish_size")
        val finishSize: Int? = null,
        val message: String? = null,
        @SerialName("oss_url")
        val ossUrl: String? = null,
        val progress: Int? = null,
        @SerialName("sequence_id")
        val sequenceId: String? = null,
        val speed: Int? = null,
        val status: String? = null,
        @SerialName("task_id")
        val taskId: String? = null,
        @SerialName("time_remaining")
        val timeRemaining: Int? = null,
        @SerialName("trouble_id")
        val troubleId: String? = null
    )

    /**
     * All fields are nullable with null defaults, so a tray object that sends only some keys still
     * decodes. Values stay as raw strings here and are not parsed.
     */
    @Serializable
    data class VtTray(
        @SerialName("bed_temp")
        val bedTemp: String? = null,
        @SerialName("bed_temp_type")
        val bedTempType: String? = null,
        val cols: List<String>? = null,
        @SerialName("drying_temp")
        val dryingTemp: String? = null,
        @SerialName("drying_time")
        val dryingTime: String? = null,
        val id: String? = null,
        @SerialName("nozzle_temp_max")
        val nozzleTempMax: String? = null,
        @SerialName("nozzle_temp_min")
        val nozzleTempMin: String? = null,
        val remain: Int? = null,
        @SerialName("tag_uid")
        val tagUid: String? = null,
        @SerialName("tray_color")
        val trayColor: String? = null,
        @SerialName("tray_diameter")
        val trayDiameter: String? = null,
        @SerialName("tray_id_name")
        val trayIdName: String? = null,
        @SerialName("tray_info_idx")
        val trayInfoIdx: String? = null,
        @SerialName("tray_sub_brands")
        val traySubBrands: String? = null,
        @SerialName("tray_type")
        val trayType: String? = null,
        @SerialName("tray_uuid")
        val trayUuid: String? = null,
        @SerialName("tray_weight")
        val trayWeight: String? = null,
        @SerialName("xcam_info")
        val xcamInfo: String? = null
    )

    /**
     * Absent keys decode to null rather than failing, so null here is distinct from a reported
     * false.
     */
    @Serializable
    data class Xcam(
        @SerialName("allow_skip_parts")
        val allowSkipParts: Boolean? = null,
        @SerialName("buildplate_marker_detector")
        val buildplateMarkerDetector: Boolean? = null,
        @SerialName("first_layer_inspector")
        val firstLayerInspector: Boolean? = null,
        @SerialName("halt_print_sensitivity")
        val haltPrintSensitivity: String? = null,
        @SerialName("print_halt")
        val printHalt: Boolean? = null,
        @SerialName("printing_monitor")
        val printingMonitor: Boolean? = null,
        @SerialName("spaghetti_detector")
        val spaghettiDetector: Boolean? = null,
    )
}
