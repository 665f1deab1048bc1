package de.norlevo.octoapp.engine.bambu.dto.framework

import de.norlevo.octoapp.engine.framework.connection.PrinterStatus
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Every property is nullable and defaults to null, so a message that carries only some keys still
 * decodes, and any key it leaves out reads as null rather than failing the whole decode. A null
 * here therefore means "not in this message", not "zero" or "off". The filamBak, hms and stg lists
 * keep their entries as raw JsonElement, so their items decode whatever their shape. Everything
 * else is typed: a value of the wrong kind for its declared type makes decoding fail.
 */
@Serializable
internal class BambuStatus(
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
    private val xcamStatus: String? = null,
) : PrinterStatus
