/*
 * Holds one motion status update decoded by kotlinx.serialization, with snake_case keys mapped to
 * fields and missing keys left null. backFillWithPrevious merges the update over the previous item
 * so that absent fields keep their earlier values.
 */
package de.norlevo.octoapp.engine.moonraker.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class MoonrakerMotionReport(
    @SerialName("live_extruder_velocity") val liveExtruderVelocity: Float? = null,
    @SerialName("live_position") val livePosition: List<Float?>? = null,
    @SerialName("live_velocity") val liveVelocity: Float? = null,
    val steppers: List<String?>? = null,
    val trapq: List<String?>? = null,
) : MoonrakerStatusItem {
    override fun backFillWithPrevious(previous: MoonrakerStatusItem): MoonrakerMotionReport {
        // If the previous item is of another type, the cast gives null and nothing is filled.
        val previousConverted = previous as? MoonrakerMotionReport
        // Each list is taken whole: a null livePosition with previous [1, 2, 3] yields [1, 2, 3].
        return copy(
            liveExtruderVelocity = liveExtruderVelocity ?: previousConverted?.liveExtruderVelocity,
            livePosition = livePosition ?: previousConverted?.livePosition,
            liveVelocity = liveVelocity ?: previousConverted?.liveVelocity,
            steppers = steppers ?: previousConverted?.steppers,
            trapq = trapq ?: previousConverted?.trapq,
        )
    }
}
