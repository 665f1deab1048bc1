package de.norlevo.octoapp.engine.bambu.dto.framework

import de.norlevo.octoapp.engine.framework.connection.PrinterStatus
import kotlin.time.Instant
import kotlinx.serialization.Contextual
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
class BambuStatus(
    @Contextual val serverTime: Instant? = null,

    //region Documented
    val ams: Ams? = null,
    val amsRfidStatus: Int? = null,
    val amsStatus: Int? = null,
    val auxPartFan: Boolean? = null,
    val bedTargetTemper: Double? = null,
    val bedTemper: Double? = null,
    val bigFan1Speed: String? = null,
    val bigFan2Speed: String? = null,
    val chamberTemper: Double? = null,
    val command: String? = null,
    val coolingFanSpeed: String? = null,
    val device: Device? = null,
    val extruder: Extruder? = null,
    val failReason : String? = null,
    val fanGear: Int? = null,
    val filamBak: List<JsonElement>? = null,
    val forceUpgrade: Boolean? = null,
    val gcodeFile: String? = null,
    val gcodeFilePreparePercent: String? = null,
    val gcodeStartTime: String? = null,
    val gcodeState: String? = null,
    val heatbreakFanSpeed: String? = null,
    val hms: List<JsonElement>? = null,
    val homeFlag: Int? = null,
    val hwSwitchState: Int? = null,
    val ipcam: Ipcam? = null,
    val layerNum: Int? = null,
    val lifecycle: String? = null,
    val lightsReport: List<LightsReport>? = null,
    val maintain: Int? = null,
    val mcPercent: Int? = null,
    val mcPrintErrorCode: String? = null,
    val mcPrintStage: String? = null,
    val mcPrintSubStage: Int? = null,
    val mcRemainingTime: Long? = null,
    val mcPrintLineNumber: Int? = null,
    val messProductionState: String? = null,
    val nozzleDiameter: String? = null,
    val nozzleTargetTemper: Double? = null,
    val nozzleTemper: Double? = null,
    val online: Online? = null,
    val printError: Int? = null,
    val printGcodeAction: Int? = null,
    val printRealAction: Int? = null,
    val printType: String? = null,
    val profileId: String? = null,
    val projectId: String? = null,
    val queueNumber: Int? = null,
    val sdcard: Boolean? = null,
    val sequenceId: String? = null,
    val spdLvl: Int? = null,
    val spdMag: Int? = null,
    val stg: List<JsonElement>? = null,
    val stgCur: Int? = null,
    val subtaskId: String? = null,
    val subtaskName: String? = null,
    val taskId: String? = null,
    val totalLayerNum: Int? = null,
    val upgradeState: UpgradeState? = null,
    val upload: Upload? = null,
    val vtTray: VtTray? = null,
    val wifiSignal: String? = null,
    val xcam: Xcam? = null,
    val xcamStatus: String? = null,
    //endregion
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
            return this
        }

        // The result always has serverTime null, whatever either side held. A field added to the
        // constructor must also be listed here. Otherwise it falls back to its null default and is
        // lost after every merge.
        return BambuStatus(
            serverTime = null,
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

}
