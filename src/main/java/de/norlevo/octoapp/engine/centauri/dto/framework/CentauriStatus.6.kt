package de.norlevo.octoapp.engine.centauri.dto.framework

import de.norlevo.octoapp.engine.framework.connection.PrinterStatus
import kotlinx.serialization.Serializable

/**
 * Has no properties of its own; it serves as the PrinterStatus type and hosts the nested Status
 * payload.
 */
@Serializable
data class CentauriStatus(
) : PrinterStatus {
    /**
     * Every field is nullable with a null default, so a message carrying only some fields still
     * deserializes. Because backfill treats null as absent, an explicit null can never clear a
     * value; the previous one is kept. When the previous status also lacks a nested object, an
     * empty default instance is passed to backfillWith as the base.
     */
    @Serializable
    data class Status(
        val currentStatus: List<Int>? = null,
        val timeLapseStatus: Int? = null,
        val platFormType: Int? = null,
        val tempOfHotbed: Double? = null,
        val tempOfNozzle: Double? = null,
        val tempOfBox: Double? = null,
        val tempTargetHotbed: Int? = null,
        val tempTargetNozzle: Int? = null,
        val tempTargetBox: Int? = null,
        val currentCoord: String? = null,
        val currentFanSpeed: FanSpeed? = null,
        val zOffset: Double? = null,
        val lightStatus: LightStatus? = null,
        val printInfo: PrintInfo? = null,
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
    }

}
