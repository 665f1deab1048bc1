package de.norlevo.octoapp.engine.centauri.dto.framework

import de.norlevo.octoapp.engine.framework.connection.PrinterStatus
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field defaults to null, so a payload without a status object still decodes and the status
 * is left null.
 */
@Serializable
data class CentauriStatus(
    private val status: Status? = null,
) : PrinterStatus {

    /**
     * All fields are nullable with null defaults, so a partial update decodes and leaves absent
     * values null. Property names are used as JSON keys as written.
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
    )

    /**
     * The JSON keys start uppercase, so each property maps its key explicitly. A value missing in
     * both the update and the previous status stays null.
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
}
