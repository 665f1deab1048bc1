/*
 * Holds the toolhead section of a Moonraker status payload, decoded with kotlinx.serialization.
 * Every key is optional, so an update that carries only some keys still decodes.
 * backFillWithPrevious then merges such a partial item into the prior state, so fields left out of
 * an update keep their earlier values.
 */
package de.norlevo.octoapp.engine.moonraker.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Each property defaults to null, which stands for a key that was absent or null in this update.
 */
@Serializable
data class MoonrakerToolhead(
    @SerialName("axis_maximum") val axisMaximum: List<Float>? = null,
    @SerialName("axis_minimum") val axisMinimum: List<Float>? = null,
    @SerialName("estimated_print_time") val estimatedPrintTime: Float? = null,
    @SerialName("extruder") val extruder: String? = null,
    @SerialName("homed_axes") val homedAxes: String? = null,
    @SerialName("max_accel") val maxAccel: Float? = null,
    @SerialName("max_accel_to_decel") val maxAccelToDecel: Float? = null,
    @SerialName("max_velocity") val maxVelocity: Float? = null,
    @SerialName("position") val position: List<Float?>? = null,
    @SerialName("print_time") val printTime: Float? = null,
    @SerialName("square_corner_velocity") val squareCornerVelocity: Float? = null,
    @SerialName("stalls") val stalls: Float? = null,
) : MoonrakerStatusItem {
    /**
     * Each field keeps its own non-null value and otherwise takes the previous one. For example,
     * null maxVelocity with previous 300f gives 300f, while 250f stays 250f. The position list is
     * replaced whole, not merged element by element. If previous is another item type, the safe
     * cast yields null and nothing is filled.
     */
    override fun backFillWithPrevious(previous: MoonrakerStatusItem) = copy(
        axisMaximum = this.axisMaximum ?: (previous as? MoonrakerToolhead)?.axisMaximum,
        axisMinimum = this.axisMinimum ?: (previous as? MoonrakerToolhead)?.axisMinimum,
        estimatedPrintTime = this.estimatedPrintTime ?: (previous as? MoonrakerToolhead)?.estimatedPrintTime,
        extruder = this.extruder ?: (previous as? MoonrakerToolhead)?.extruder,
        homedAxes = this.homedAxes ?: (previous as? MoonrakerToolhead)?.homedAxes,
        maxAccel = this.maxAccel ?: (previous as? MoonrakerToolhead)?.maxAccel,
        maxAccelToDecel = this.maxAccelToDecel ?: (previous as? MoonrakerToolhead)?.maxAccelToDecel,
        maxVelocity = this.maxVelocity ?: (previous as? MoonrakerToolhead)?.maxVelocity,
        position = this.position ?: (previous as? MoonrakerToolhead)?.position,
        printTime = this.printTime ?: (previous as? MoonrakerToolhead)?.printTime,
        squareCornerVelocity = this.squareCornerVelocity ?: (previous as? MoonrakerToolhead)?.squareCornerVelocity,
        stalls = this.stalls ?: (previous as? MoonrakerToolhead)?.stalls,
    )
}
