package de.norlevo.octoapp.engine.bambu.dto.framework

import de.norlevo.octoapp.engine.framework.connection.PrinterStatus
import kotlin.time.Instant
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Status report decoded from JSON. Every property is nullable with a null default, so a payload
 * carrying any subset of keys decodes, and absent keys read as null. Nearly all state is private
 * and only compared, so equality is the main thing this class offers beyond PrinterStatus.
 */
@Serializable
class BambuStatus(
    private val serverTime: Instant? = null,
    private val ams: Ams? = null,
    private val amsRfidStatus: Int? = null,
    private val amsStatus: Int? = null,
    private val auxPartFan: Boolean? = null,
    private val bedTargetTemper: Double? = null,
    private val bedTemper: Double? = null,
    private val bigFan1Speed: String? = null,
    private val bigFan2Speed: String? = null,
    private val chamberTemper: Double? = null,
    private val command: String? = null,
    private val coolingFanSpeed: String? = null,
    private val device: Device? = null,
    private val extruder: Extruder? = null,
    private val failReason: String? = null,
    private val fanGear: Int? = null,
    private val filamBak: List<JsonElement>? = null,
    private val forceUpgrade: Boolean? = null,
    private val gcodeFile: String? = null,
    private val gcodeFilePreparePercent: String? = null,
    private val gcodeStartTime: String? = null,
    private val gcodeState: String? = null,
    private val heatbreakFanSpeed: String? = null,
    private val hms: List<JsonElement>? = null,
    private val homeFlag: Int? = null,
    private val hwSwitchState: Int? = null,
    private val ipcam: Ipcam? = null,
    private val layerNum: Int? = null,
    private val lifecycle: String? = null,
    private val lightsReport: List<LightsReport>? = null,
    private val maintain: Int? = null,
    private val mcPercent: Int? = null,
    private val mcPrintErrorCode: String? = null,
    private val mcPrintStage: String? = null,
    private val mcPrintSubStage: Int? = null,
    private val mcRemainingTime: Long? = null,
    private val mcPrintLineNumber: Int? = null,
    private val messProductionState: String? = null,
    private val nozzleDiameter: String? = null,
    private val nozzleTargetTemper: Double? = null,
    private val nozzleTemper: Double? = null,
    private val online: Online? = null,
    private val printError: Int? = null,
    private val printGcodeAction: Int? = null,
    private val printRealAction: Int? = null,
    private val printType: String? = null,
    private val profileId: String? = null,
    private val projectId: String? = null,
    private val queueNumber: Int? = null,
    private val sdcard: Boolean? = null,
    private val sequenceId: String? = null,
    private val spdLvl: Int? = null,
    private val spdMag: Int? = null,
    private val stg: List<JsonElement>? = null,
    private val stgCur: Int? = null,
    private val subtaskId: String? = null,
    private val subtaskName: String? = null,
    private val taskId: String? = null,
    private val totalLayerNum: Int? = null,
    private val upgradeState: UpgradeState? = null,
    private val upload: Upload? = null,
    private val vtTray: VtTray? = null,
    private val wifiSignal: String? = null,
    private val xcam: Xcam? = null,
    private val xcamStatus: String? = null
) : PrinterStatus {
  // The inner ams list of modules is the only public property here. Everything else is kept just
  // so equality sees changes to it.
  @Serializable
  data class Ams(
      val ams: List<AmsModule>? = null,
      private val amsExistBits: String? = null,
      private val amsPauseBits: String? = null,
      private val insertFlag: Boolean? = null,
      private val powerOnFlag: Boolean? = null,
      private val pauseFlag: Boolean? = null,
      private val calibrateIdx: Int? = null,
      private val tray: List<Tray>? = null,
      private val trayEXistBits: String? = null,
      private val trayIsBblBits: String? = null,
      private val trayNow: String? = null,
      private val trayPre: String? = null,
      private val trayTar: String? = null,
      private val trayReadDoneBits: String? = null,
      private val trayReadingBits: String? = null,
      private val trayTarNum: String? = null,
      private val trySendBits: String? = null,
      private val tarTemp: String? = null,
  )

  @Serializable
  data class AmsModule(
      private val humidity: String? = null,
      private val humidityRaw: String? = null,
      private val id: String? = null,
      private val info: String? = null,
  )

  // Property names are snake_case, unlike the outer class. The serialized key names therefore
  // differ in style between the two levels.
  @Serializable
  data class Tray(
      private val bedTempType: String? = null,
      private val bedTemp: String? = null,
      private val bedTempTyp: String? = null,
      private val cali_idx: Int? = null,
      private val nozzle_temp_max: String? = null,
      private val nozzle_temp_min: String? = null,
      private val drying_time_type: String? = null,
      private val drying_temp_type: String? = null,
      private val tray_id: String? = null,
      private val tray_id_name: String? = null,
      private val cols: List<String>? = null,
      private val ctype: Int? = null,
      private val drying_time: String? = null,
      private val drying_temp: String? = null,
      private val id: String? = null,
      private val remain: Int? = null,
      private val tag_uid: String? = null,
      private val tray_color: String? = null,
      private val tray_diameter: String? = null,
      private val tray_info_name: String? = null,
      private val tray_sub_brands: String? = null,
      private val tray_type: String? = null,
      private val tray_uuid: String? = null,
      private val tray_weight: String? = null,
      private val xcam_info: String? = null,
  )

  @Serializable
  data class Xcam(
      private val buildPlateMarkerDetector: Boolean? = null,
      private val firstLayerInspector: Boolean? = null,
      private val printHalting: Boolean? = null,
      private val AIDetector: Boolean? = null,
      private val halteralsoupDetector: Boolean? = null,
      private val nozzleBlobDetection: Boolean? = null,
      private val printingMonitor: Boolean? = null,
      private val spaghettiDetector: Boolean? = null
  )

  // Same fields as Tray but a separate type, so a VtTray never equals a Tray even with identical
  // values. A field added to one is not added to the other.
  @Serializable
  data class VtTray(
      private val bedTempType: String? = null,
      private val bedTemp: String? = null,
      private val bedTempTyp: String? = null,
      private val cali_idx: Int? = null,
      private val nozzle_temp_max: String? = null,
      private val nozzle_temp_min: String? = null,
      private val drying_time_type: String? = null,
      private val drying_temp_type: String? = null,
      private val tray_id: String? = null,
      private val tray_id_name: String? = null,
      private val cols: List<String>? = null,
      private val ctype: Int? = null,
      private val drying_time: String? = null,
      private val drying_temp: String? = null,
      private val id: String? = null,
      private val remain: Int? = null,
      private val tag_uid: String? = null,
      private val tray_color: String? = null,
      private val tray_diameter: String? = null,
      private val tray_info_name: String? = null,
      private val tray_sub_brands: String? = null,
      private val tray_type: String? = null,
      private val tray_uuid: String? = null,
      private val tray_weight: String? = null,
      private val xcam_info: String? = null,
  )

  @Serializable
  data class Ipcam(
      private val ipcam_dev: String? = null,
      private val ipcam_record: String? = null,
      private val ipcam_timelapse: String? = null,
      private val ipcam_resolution: String? = null,
      private val resolution: String? = null,
      private val timelapse: String? = null,
  ) {
    /**
     * Case-insensitive match on "enable". lowercase() ignores the device locale, so results do not
     * shift with the user's language. A null or any other value gives false.
     */
    val shouldTimelapse get() = timelapse?.lowercase() == "enable"
    /**
     * Same rule as shouldTimelapse, applied to ipcam_record and not to ipcam_timelapse.
     */
    val shouldRecord get() = ipcam_record?.lowercase() == "enable"
  }

  // Only progress is public. The other fields still take part in equals through the data class.
  @Serializable
  data class Upload(
      private val message: String? = null,
      val progress: Int? = null,
      private val sequenceId: String? = null,
      private val speed: Int? = null,
      private val status: String? = null,
  )

  // All properties are public, unlike most nested types in this file.
  @Serializable
  data class UpgradeState(
      val ah_ver: String? = null,
      val consistency_request: Boolean? = null,
      val dis_state: Int? = null,
      val err_code: Int? = null,
      val force_upgrade: Boolean? = null,
      val message: String? = null,
      val module: String? = null,
      val new_version_state: Int? = null,
      val progress: String? = null,
      val sequence_id: Int? = null,
      val sn: String? = null,
      val status: String? = null,
      val ver_cur: String? = null,
      val ver_new: String? = null,
  )

  // Mode and node have no defaults, so a lights entry missing either key makes decoding fail. That
  // failure takes down the whole BambuStatus, not just this entry.
  @Serializable
  data class LightsReport(
      private val mode: String,
      private val node: String,
  )

  @Serializable
  data class Online(
      private val ahb: Boolean? = null,
      private val rfid: Boolean? = null,
      private val version: Int? = null,
  )

  // Info entries are compared in list order, so the same entries in a different order make two
  // Extruders unequal.
  @Serializable
  data class Extruder(
      private val info: List<Info>? = null,
      private val state: Int? = null,
  ) {
    /**
     * Temp is the only fractional value in Info. Every other reading is an Int, so a decimal in
     * those keys fails decoding.
     */
    @Serializable
    data class Info(
        private val hnow: Int? = null,
        private val htar: Int? = null,
        private val id: Int? = null,
        private val snow: Int? = null,
        private val spre: Int? = null,
        private val star: Int? = null,
        private val stat: Int? = null,
        private val temp: Double? = null,
        private val trg: Int? = null,
    )
  }

  @Serializable
  data class Device(
      private val airduct: Airduct? = null,
      private val bed: Bed? = null,
      private val cham_light: Boolean? = null,
      private val capability: Capability? = null,
      private val extruder: DeviceExtruder? = null,
      private val laser: Laser? = null,
      private val laser_status: Int? = null,
      private val nozzle: Nozzle? = null
  ) {

    /**
     * Part entries are compared in list order.
     */
    @Serializable
    data class Airduct(
        private val left_fan: LeftFan? = null,
        private val mode: Int? = null,
        private val parts: List<Part>? = null,
        private val state: Int? = null,
    ) {
      @Serializable
      data class LeftFan(private val speed: Int? = null)

      @Serializable
      data class Part(
          private val id: Int? = null,
          private val state: Int? = null,
      )
    }

    @Serializable
    data class Bed(private val heater: Heater? = null) {
      @Serializable
      data class Heater(
          private val state: Int? = null,
      )
    }

    /**
     * This Airduct is a different type from Device.Airduct. Inside Capability the short name
     * refers to the nested one.
     */
    @Serializable
    data class Capability(private val airduct: Airduct? = null) {
      @Serializable
      data class Airduct(
          private val modes: List<Int>? = null,
      )
    }

    @Serializable
    data class DeviceExtruder(
        private val cur: Int? = null,
        private val dia: Int? = null,
        private val heater: Heater? = null,
        private val motor: Motor? = null,
        private val nozzle: Nozzle? = null,
        private val state: Int? = null,
        private val tar: Int? = null,
        private val type: Int? = null,
        private val viscous_sensor_temp: Int? = null,
    ) {
      @Serializable
      data class Heater(private val state: Int? = null)

      @Serializable
      data class Motor(private val temp: Int? = null, private val volt: Int? = null)

      /**
       * Distinct from Device.Nozzle. Diameter is a string in both, so it is never parsed or
       * normalized: "0.4" and "0.40" compare unequal.
       */
      @Serializable
      data class Nozzle(
          private val diameter: String? = null,
          private val tar: Int? = null,
          private val temp: Int? = null,
          private val type: String? = null,
      )
    }

    /**
     * The warn list may hold null entries, and those take part in equality as well.
     */
    @Serializable
    data class Laser(
        private val cur: Int? = null,
        private val ret: Int? = null,
        private val state: Int? = null,
        private val warn: List<String?>? = null,
    )

    @Serializable
    data class Nozzle(
        private val blob_dir: Int? = null,
        private val calib_time: String? = null,
        private val cali_stat: Int? = null,
        private val diameter: String? = null,
        private val exist: Boolean? = null,
        private val hrd: Int? = null,
        private val reserver: Float? = null,
        private val state: Int? = null,
        private val type: String? = null,
        private val warn_level: Int? = null,
        private val xcam_info: String? = null,
        private val xcam_is_stand: Boolean? = null,
    )
  }

  // Field-by-field equality, needed because this is a plain class and not a data class. Every
  // constructor property must appear here and in hashCode, or two statuses that differ only in a
  // new field would compare equal.
  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    // BambuStatus is final, so this check also rules out subclasses and keeps equals symmetric.
    if (other !is BambuStatus) return false
    // Instant equality is exact, so two otherwise identical reports with different server times
    // are unequal.
    if (serverTime != other.serverTime) return false
    // Ams and the other nested types are data classes, so this compares their private properties
    // too. That makes the check deep and not by reference.
    if (ams != other.ams) return false
    if (amsRfidStatus != other.amsRfidStatus) return false
    if (amsStatus != other.amsStatus) return false
    if (auxPartFan != other.auxPartFan) return false
    // Doubles are compared with equals() semantics, not IEEE 754
    if ((bedTargetTemper as Any?) != other.bedTargetTemper) return false
    if ((bedTemper as Any?) != other.bedTemper) return false
    if (bigFan1Speed != other.bigFan1Speed) return false
    if (bigFan2Speed != other.bigFan2Speed) return false
    if ((chamberTemper as Any?) != other.chamberTemper) return false
    if (command != other.command) return false
    if (coolingFanSpeed != other.coolingFanSpeed) return false
    if (device != other.device) return false
    if (extruder != other.extruder) return false
    if (failReason != other.failReason) return false
    if (fanGear != other.fanGear) return false
    // These lists hold raw JsonElement values that are never mapped to types. Equality is
    // structural JSON equality, so key order inside objects does not matter but array order does.
    if (filamBak != other.filamBak) return false
    if (forceUpgrade != other.forceUpgrade) return false
    if (gcodeFile != other.gcodeFile) return false
    if (gcodeFilePreparePercent != other.gcodeFilePreparePercent) return false
    if (gcodeStartTime != other.gcodeStartTime) return false
    if (gcodeState != other.gcodeState) return false
    if (heatbreakFanSpeed != other.heatbreakFanSpeed) return false
    if (hms != other.hms) return false
    if (homeFlag != other.homeFlag) return false
    if (hwSwitchState != other.hwSwitchState) return false
    if (ipcam != other.ipcam) return false
    if (layerNum != other.layerNum) return false
    if (lifecycle != other.lifecycle) return false
    if (lightsReport != other.lightsReport) return false
    if (maintain != other.maintain) return false
    if (mcPercent != other.mcPercent) return false
    if (mcPrintErrorCode != other.mcPrintErrorCode) return false
    if (mcPrintStage != other.mcPrintStage) return false
    if (mcPrintSubStage != other.mcPrintSubStage) return false
    if (mcRemainingTime != other.mcRemainingTime) return false
    if (mcPrintLineNumber != other.mcPrintLineNumber) return false
    if (messProductionState != other.messProductionState) return false
    if (nozzleDiameter != other.nozzleDiameter) return false
    if ((nozzleTargetTemper as Any?) != other.nozzleTargetTemper) return false
    if ((nozzleTemper as Any?) != other.nozzleTemper) return false
    if (online != other.online) return false
    if (printError != other.printError) return false
    if (printGcodeAction != other.printGcodeAction) return false
    if (printRealAction != other.printRealAction) return false
    if (printType != other.printType) return false
    if (profileId != other.profileId) return false
    if (projectId != other.projectId) return false
    if (queueNumber != other.queueNumber) return false
    if (sdcard != other.sdcard) return false
    if (sequenceId != other.sequenceId) return false
    if (spdLvl != other.spdLvl) return false
    if (spdMag != other.spdMag) return false
    if (stg != other.stg) return false
    if (stgCur != other.stgCur) return false
    if (subtaskId != other.subtaskId) return false
    if (subtaskName != other.subtaskName) return false
    if (taskId != other.taskId) return false
    if (totalLayerNum != other.totalLayerNum) return false
    if (upgradeState != other.upgradeState) return false
    if (upload != other.upload) return false
    if (vtTray != other.vtTray) return false
    if (wifiSignal != other.wifiSignal) return false
    if (xcam != other.xcam) return false
    if (xcamStatus != other.xcamStatus) return false

    return true
  }

  // Standard 31-multiplier fold over the same fields, in the same order, that equals checks. Int
  // overflow wraps silently, which is harmless for a hash.
  override fun hashCode(): Int {
    var result = serverTime?.hashCode() ?: 0
    result = 31 * result + (ams?.hashCode() ?: 0)
    result = 31 * result + (amsRfidStatus?.hashCode() ?: 0)
    result = 31 * result + (amsStatus?.hashCode() ?: 0)
    result = 31 * result + (auxPartFan?.hashCode() ?: 0)
    // Double.hashCode follows the boxed equals() rule used above, so NaN values hash alike and 0.0
    // and -0.0 hash apart. Keeping the two consistent is what lets equal statuses share a hash.
    result = 31 * result + (bedTargetTemper?.hashCode() ?: 0)
    result = 31 * result + (bedTemper?.hashCode() ?: 0)
    result = 31 * result + (bigFan1Speed?.hashCode() ?: 0)
    result = 31 * result + (bigFan2Speed?.hashCode() ?: 0)
    result = 31 * result + (chamberTemper?.hashCode() ?: 0)
    result = 31 * result + (command?.hashCode() ?: 0)
    result = 31 * result + (coolingFanSpeed?.hashCode() ?: 0)
    result = 31 * result + (device?.hashCode() ?: 0)
    result = 31 * result + (extruder?.hashCode() ?: 0)
    result = 31 * result + (failReason?.hashCode() ?: 0)
    // An Int hashes to its own value, so adding it directly matches calling hashCode(). Null and 0
    // both add 0 here, which only costs a collision because equals still tells them apart.
    result = 31 * result + (fanGear ?: 0)
    result = 31 * result + (filamBak?.hashCode() ?: 0)
    result = 31 * result + (forceUpgrade?.hashCode() ?: 0)
    result = 31 * result + (gcodeFile?.hashCode() ?: 0)
    result = 31 * result + (gcodeFilePreparePercent?.hashCode() ?: 0)
    result = 31 * result + (gcodeStartTime?.hashCode() ?: 0)
    result = 31 * result + (gcodeState?.hashCode() ?: 0)
    result = 31 * result + (heatbreakFanSpeed?.hashCode() ?: 0)
    result = 31 * result + (hms?.hashCode() ?: 0)
    result = 31 * result + (homeFlag ?: 0)
    result = 31 * result + (hwSwitchState ?: 0)
    result = 31 * result + (ipcam?.hashCode() ?: 0)
    result = 31 * result + (layerNum ?: 0)
    result = 31 * result + (lifecycle?.hashCode() ?: 0)
    result = 31 * result + (lightsReport?.hashCode() ?: 0)
    result = 31 * result + (maintain ?: 0)
    result = 31 * result + (mcPercent ?: 0)
    result = 31 * result + (mcPrintErrorCode?.hashCode() ?: 0)
    result = 31 * result + (mcPrintStage?.hashCode() ?: 0)
    result = 31 * result + (mcPrintSubStage ?: 0)
    // Null and zero remaining time hash the same. Unlike the Int fields, a Long needs hashCode()
    // to fold it into an Int.
    result = 31 * result + (mcRemainingTime ?: 0).hashCode()
    result = 31 * result + (mcPrintLineNumber ?: 0)
    result = 31 * result + (messProductionState?.hashCode() ?: 0)
    result = 31 * result + (nozzleDiameter?.hashCode() ?: 0)
    result = 31 * result + (nozzleTargetTemper?.hashCode() ?: 0)
    result = 31 * result + (nozzleTemper?.hashCode() ?: 0)
    result = 31 * result + (online?.hashCode() ?: 0)
    result = 31 * result + (printError ?: 0)
    result = 31 * result + (printGcodeAction ?: 0)
    result = 31 * result + (printRealAction ?: 0)
    result = 31 * result + (printType?.hashCode() ?: 0)
    result = 31 * result + (profileId?.hashCode() ?: 0)
    result = 31 * result + (projectId?.hashCode() ?: 0)
    result = 31 * result + (queueNumber ?: 0)
    result = 31 * result + (sdcard?.hashCode() ?: 0)
    result = 31 * result + (sequenceId?.hashCode() ?: 0)
    result = 31 * result + (spdLvl ?: 0)
    result = 31 * result + (spdMag ?: 0)
    result = 31 * result + (stg?.hashCode() ?: 0)
    result = 31 * result + (stgCur ?: 0)
    result = 31 * result + (subtaskId?.hashCode() ?: 0)
    result = 31 * result + (subtaskName?.hashCode() ?: 0)
    result = 31 * result + (taskId?.hashCode() ?: 0)
    result = 31 * result + (totalLayerNum ?: 0)
    result = 31 * result + (upgradeState?.hashCode() ?: 0)
    result = 31 * result + (upload?.hashCode() ?: 0)
    result = 31 * result + (vtTray?.hashCode() ?: 0)
    result = 31 * result + (wifiSignal?.hashCode() ?: 0)
    result = 31 * result + (xcam?.hashCode() ?: 0)
    result = 31 * result + (xcamStatus?.hashCode() ?: 0)
    return result
  }
}
