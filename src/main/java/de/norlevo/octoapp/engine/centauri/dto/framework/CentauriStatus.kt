/*
 * Models a printer's status messages as nested serializable data classes, where each property maps
 * to a key the printer sends and defaults to null when that key is absent. A message can carry
 * only some values, so null means "not sent" rather than "cleared". CentauriStatus.backfillWith
 * merges a newer message over an earlier one: it walks Status and Attributes, and they walk their
 * own nested objects, keeping every non-null new value and taking the old value for each null.
 * Feeding each result back in as the next previous status lets values accumulate, so a value stays
 * known until a later message replaces it.
 */
package de.norlevo.octoapp.engine.centauri.dto.framework

import de.norlevo.octoapp.engine.framework.connection.PrinterStatus
import kotlin.time.Instant
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only status and attributes are merged; copy keeps this instance's timestamp as it is, so a null
 * timestamp stays null and is not taken from the previous status. Because a null field always
 * falls back to the previous value, no update can reset a known value to null; at most it replaces
 * it with another non-null one.
 */
@Serializable
data class CentauriStatus(
    val attributes: Attributes = Attributes(),
    val status: Status = Status(),
    val timestamp: Instant? = null,
) : PrinterStatus {

    // Fills values missing in this status with the ones from the previous status
    fun backfillWith(previous: CentauriStatus): CentauriStatus = copy(
        status = status.backfill(previous.status),
        attributes = attributes.backfill(previous.attributes),
    )

    /**
     * Printer identity and capability data, keyed by the printer's own names; renaming a
     * SerialName breaks decoding of that key. backfill builds a fresh Attributes through the
     * constructor, so any property added here must also be listed there, or it silently falls back
     * to null after every merge. The capabilities and supportFileType lists are replaced whole,
     * never merged element by element. devicesStatus is the only nested object: when the update
     * has one, it is merged field by field with the older one, or with an empty DevicesStatus if
     * the older one is null; when the update lacks it, the older object is taken as is.
     */
    @Serializable
    data class Attributes(
        @SerialName("Name") val name: String? = null,
        @SerialName("MachineName") val machineName: String? = null,
        @SerialName("BrandName") val brandName: String? = null,
        @SerialName("ProtocolVersion") val protocolVersion: String? = null,
        @SerialName("FirmwareVersion") val firmwareVersion: String? = null,
        @SerialName("XYZsize") val xyzSize: String? = null,
        @SerialName("MainboardIP") val mainboardIp: String? = null,
        @SerialName("MainboardMAC") val mainboardMac: String? = null,
        @SerialName("MainboardID") val mainboardId: String? = null,
        @SerialName("SDCPStatus") val sdcpStatus: Int? = null,
        // The serial name keeps the spelling the printer sends
        @SerialName("MaximumCloudSDCPSercicesAllowed") val maximumCloudSdcpServicesAllowed: Int? = null,
        @SerialName("NumberOfCloudSDCPServicesConnected") val numberOfCloudSdcpServicesConnected: Int? = null,
        @SerialName("NumberOfVideoStreamConnected") val numberOfVideoStreamConnected: Int? = null,
        @SerialName("MaximumVideoStreamAllowed") val maximumVideoStreamAllowed: Int? = null,
        @SerialName("NetworkStatus") val networkStatus: String? = null,
        @SerialName("UsbDiskStatus") val usbDiskStatus: Int? = null,
        @SerialName("Capabilities") val capabilities: List<String>? = null,
        @SerialName("SupportFileType") val supportFileType: List<String>? = null,
        @SerialName("DevicesStatus") val devicesStatus: DevicesStatus? = null,
        @SerialName("CameraStatus") val cameraStatus: Int? = null,
        @SerialName("RemainingMemory") val remainingMemory: Long? = null,
        @SerialName("TLPNoCapPos") val tlpNoCapPos: Int? = null,
        @SerialName("TLPStartCapPos") val tlpStartCapPos: Int? = null,
        @SerialName("TLPInterLayers") val tlpInterLayers: Int? = null,
    ) {
        /**
         * Fills every field that is missing here with the value from [olderAttributes].
         */
        @Suppress("VariableNaming", "CyclomaticComplexMethod")
        infix fun backfill(olderAttributes: Attributes) = Attributes(
            name = name ?: olderAttributes.name,
            machineName = machineName ?: olderAttributes.machineName,
            brandName = brandName ?: olderAttributes.brandName,
            protocolVersion = protocolVersion ?: olderAttributes.protocolVersion,
            firmwareVersion = firmwareVersion ?: olderAttributes.firmwareVersion,
            xyzSize = xyzSize ?: olderAttributes.xyzSize,
            mainboardIp = mainboardIp ?: olderAttributes.mainboardIp,
            mainboardMac = mainboardMac ?: olderAttributes.mainboardMac,
            mainboardId = mainboardId ?: olderAttributes.mainboardId,
            sdcpStatus = sdcpStatus ?: olderAttributes.sdcpStatus,
            maximumCloudSdcpServicesAllowed = maximumCloudSdcpServicesAllowed ?: olderAttributes.maximumCloudSdcpServicesAllowed,
            numberOfCloudSdcpServicesConnected = numberOfCloudSdcpServicesConnected ?: olderAttributes.numberOfCloudSdcpServicesConnected,
            numberOfVideoStreamConnected = numberOfVideoStreamConnected ?: olderAttributes.numberOfVideoStreamConnected,
            maximumVideoStreamAllowed = maximumVideoStreamAllowed ?: olderAttributes.maximumVideoStreamAllowed,
            networkStatus = networkStatus ?: olderAttributes.networkStatus,
            usbDiskStatus = usbDiskStatus ?: olderAttributes.usbDiskStatus,
            capabilities = capabilities ?: olderAttributes.capabilities,
            supportFileType = supportFileType ?: olderAttributes.supportFileType,
            devicesStatus = devicesStatus?.backfill(olderAttributes.devicesStatus ?: DevicesStatus())
                ?: olderAttributes.devicesStatus,
            cameraStatus = cameraStatus ?: olderAttributes.cameraStatus,
            remainingMemory = remainingMemory ?: olderAttributes.remainingMemory,
            tlpNoCapPos = tlpNoCapPos ?: olderAttributes.tlpNoCapPos,
            tlpStartCapPos = tlpStartCapPos ?: olderAttributes.tlpStartCapPos,
            tlpInterLayers = tlpInterLayers ?: olderAttributes.tlpInterLayers,
        )
    }

    /**
     * Unlike the other backfill methods, this one uses copy rather than the constructor. A
     * property added later but left out of backfill would therefore keep this update's value,
     * which is null when the key was not sent, instead of falling back to the previous one. For
     * example, an update with only zMotorStatus = 1 over a previous status with sgStatus = 0
     * yields sgStatus = 0 and zMotorStatus = 1.
     */
    @Serializable
    data class DevicesStatus(
        @SerialName("SgStatus") val sgStatus: Int? = null,
        @SerialName("ZMotorStatus") val zMotorStatus: Int? = null,
        @SerialName("XMotorStatus") val xMotorStatus: Int? = null,
        @SerialName("YMotorStatus") val yMotorStatus: Int? = null,
    ) {
        // Fills every value missing in this update from the previous status
        fun backfill(previous: DevicesStatus) = copy(
            sgStatus = sgStatus ?: previous.sgStatus,
            zMotorStatus = zMotorStatus ?: previous.zMotorStatus,
            xMotorStatus = xMotorStatus ?: previous.xMotorStatus,
            yMotorStatus = yMotorStatus ?: previous.yMotorStatus,
        )
    }

    /**
     * Live machine state, with measured temperatures as Double and targets as Int. The key for
     * currentCoord is spelled CurrenCoord, which differs from the property name, and it must stay
     * that way to match the printer. backfill uses the constructor, so new properties must be
     * added there too. currentStatus is a list that is replaced whole: an update with [1] over a
     * previous [0, 8] yields [1]. An update with only tempOfNozzle = 215.0 keeps every other
     * temperature and target from the previous status.
     */
    @Serializable
    data class Status(
        @SerialName("CurrentStatus") val currentStatus: List<Int>? = null,
        @SerialName("TimeLapseStatus") val timeLapseStatus: Int? = null,
        @SerialName("PlatFormType") val platFormType: Int? = null,
        @SerialName("TempOfHotbed") val tempOfHotbed: Double? = null,
        @SerialName("TempOfNozzle") val tempOfNozzle: Double? = null,
        @SerialName("TempOfBox") val tempOfBox: Double? = null,
        @SerialName("TempTargetHotbed") val tempTargetHotbed: Int? = null,
        @SerialName("TempTargetNozzle") val tempTargetNozzle: Int? = null,
        @SerialName("TempTargetBox") val tempTargetBox: Int? = null,
        @SerialName("CurrenCoord") val currentCoord: String? = null, //coords
        @SerialName("CurrentFanSpeed") val currentFanSpeed: FanSpeed? = null,
        @SerialName("ZOffset") val zOffset: Double? = null,
        @SerialName("LightStatus") val lightStatus: LightStatus? = null,
        @SerialName("PrintInfo") val printInfo: PrintInfo? = null,
    ) {
        // Missing values are taken from the previous status; nested objects are backfilled field by field
        fun backfill(previous: Status) = Status(
            currentStatus = currentStatus ?: previous.currentStatus,
            timeLapseStatus = timeLapseStatus ?: previous.timeLapseStatus,
            platFormType = platFormType ?: previous.platFormType,
            tempOfHotbed = tempOfHotbed ?: previous.tempOfHotbed,
            tempOfNozzle = tempOfNozzle ?: previous.tempOfNozzle,
            tempOfBox = tempOfBox ?: previous.tempOfBox,
            tempTargetHotbed = tempTargetHotbed ?: previous.tempTargetHotbed,
            tempTargetNozzle = tempTargetNozzle ?: previous.tempTargetNozzle,
            tempTargetBox = tempTargetBox ?: previous.tempTargetBox,
            currentCoord = currentCoord ?: previous.currentCoord,
            zOffset = zOffset ?: previous.zOffset,
            currentFanSpeed = currentFanSpeed
                ?.backfillWith(previous.currentFanSpeed ?: FanSpeed())
                ?: previous.currentFanSpeed,
            lightStatus = lightStatus
                ?.backfillWith(previous.lightStatus ?: LightStatus())
                ?: previous.lightStatus,
            printInfo = printInfo
                ?.backfillWith(previous.printInfo ?: PrintInfo())
                ?: previous.printInfo,
        )

        /**
         * Each speed is merged on its own. For example, a previous FanSpeed(modelFan = 100, boxFan
         * = 50) merged under an update FanSpeed(modelFan = 0) yields modelFan = 0, auxiliaryFan =
         * null (absent in both) and boxFan = 50. A zero speed is a real value and replaces the old
         * one; only null falls back.
         */
        @Serializable
        data class FanSpeed(
            @SerialName("ModelFan") val modelFan: Int? = null,
            @SerialName("AuxiliaryFan") val auxiliaryFan: Int? = null,
            @SerialName("BoxFan") val boxFan: Int? = null,
        ) {
            // Missing speeds are taken from the previous reading
            fun backfillWith(previous: FanSpeed) = FanSpeed(
                modelFan = modelFan ?: previous.modelFan,
                auxiliaryFan = auxiliaryFan ?: previous.auxiliaryFan,
                boxFan = boxFan ?: previous.boxFan
            )
        }

        /**
         * rgbLight is treated as one value. An update with [0, 0, 255] over a previous [255, 0, 0]
         * yields [0, 0, 255], and the lists are never mixed element by element. An update that
         * carries only secondLight keeps the previous rgbLight list unchanged.
         */
        @Serializable
        data class LightStatus(
            @SerialName("SecondLight") val secondLight: Int? = null,
            @SerialName("RgbLight") val rgbLight: List<Int>? = null,
        ) {
            // Missing light values are taken from the previous reading
            fun backfillWith(previous: LightStatus) = LightStatus(
                secondLight = secondLight ?: previous.secondLight,
                rgbLight = rgbLight ?: previous.rgbLight
            )
        }

        /**
         * Progress of the current job, merged field by field like the other nested objects. For
         * example, an update PrintInfo(currentLayer = 11) over a previous PrintInfo(currentLayer =
         * 10, totalLayer = 200, filename = "a") yields currentLayer 11, totalLayer 200 and
         * filename "a". Because null never clears a value, filename and taskId from an earlier job
         * remain until a message sends new non-null values for them.
         */
        @Serializable
        data class PrintInfo(
            @SerialName("Status") val status: Int? = null,
            @SerialName("CurrentLayer") val currentLayer: Int? = null,
            @SerialName("TotalLayer") val totalLayer: Int? = null,
            @SerialName("CurrentTicks") val currentTicks: Double? = null,
            @SerialName("TotalTicks") val totalTicks: Double? = null,
            @SerialName("Filename") val filename: String? = null,
            @SerialName("TaskId") val taskId: String? = null,
            @SerialName("PrintSpeedPct") val printSpeedPct: Int? = null,
            @SerialName("Progress") val progress: Int? = null,
        ) {

            /**
             * Returns a copy in which every value missing here is taken from [previous].
             */
            fun backfillWith(previous: PrintInfo) = PrintInfo(
                status = status ?: previous.status,
                currentLayer = currentLayer ?: previous.currentLayer,
                totalLayer = totalLayer ?: previous.totalLayer,
                currentTicks = currentTicks ?: previous.currentTicks,
                totalTicks = totalTicks ?: previous.totalTicks,
                filename = filename ?: previous.filename,
                taskId = taskId ?: previous.taskId,
                printSpeedPct = printSpeedPct ?: previous.printSpeedPct,
                progress = progress ?: previous.progress,
            )
        }
    }
}
