package de.norlevo.octoapp.engine.bambu.dto.framework

import de.norlevo.octoapp.engine.framework.connection.PrinterStatus
import kotlin.time.Instant
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Every property is nullable but has no default, so kotlinx.serialization still needs each key in
 * the input unless the Json instance sets explicitNulls = false. Otherwise a report missing a
 * field fails to decode. The JsonElement lists keep their entries as raw, untyped JSON.
 * Implementing PrinterStatus lets this object go wherever a PrinterStatus is expected.
 */
@Serializable
data class BambuStatus(
    val serverTime: Instant?,
    val ams: Ams?,
    val amsRfidStatus: Int?,
    val amsStatus: Int?,
    val auxPartFan: Boolean?,
    val bedTargetTemper: Double?,
    val bedTemper: Double?,
    val bigFan1Speed: String?,
    val bigFan2Speed: String?,
    val chamberTemper: Double?,
    val command: String?,
    val coolingFanSpeed: String?,
    val device: Device?,
    val extruder: Extruder?,
    val failReason: String?,
    val fanGear: Int?,
    val filamBak: List<JsonElement>?,
    val forceUpgrade: Boolean?,
    val gcodeFile: String?,
    val gcodeFilePreparePercent: String?,
    val gcodeStartTime: String?,
    val gcodeState: String?,
    val heatbreakFanSpeed: String?,
    val hms: List<JsonElement>?,
    val homeFlag: Int?,
    val hwSwitchState: Int?,
    val ipcam: Ipcam?,
    val layerNum: Int?,
    val lifecycle: String?,
    val lightsReport: List<LightsReport>?,
    val maintain: Int?,
    val mcPercent: Int?,
    val mcPrintErrorCode: String?,
    val mcPrintStage: String?,
    val mcPrintSubStage: Int?,
    val mcRemainingTime: Long?,
    val mcPrintLineNumber: Int?,
    val messProductionState: String?,
    val nozzleDiameter: String?,
    val nozzleTargetTemper: Double?,
    val nozzleTemper: Double?,
    val online: Online?,
    val printError: Int?,
    val printGcodeAction: Int?,
    val printRealAction: Int?,
    val printType: String?,
    val profileId: String?,
    val projectId: String?,
    val queueNumber: Int?,
    val sdcard: Boolean?,
    val sequenceId: String?,
    val spdLvl: Int?,
    val spdMag: Int?,
    val stg: List<JsonElement>?,
    val stgCur: Int?,
    val subtaskId: String?,
    val subtaskName: String?,
    val taskId: String?,
    val totalLayerNum: Int?,
    val upgradeState: UpgradeState?,
    val upload: Upload?,
    val vtTray: VtTray?,
    val wifiSignal: String?,
    val xcam: Xcam?,
    val xcamStatus: String?,
) : PrinterStatus
