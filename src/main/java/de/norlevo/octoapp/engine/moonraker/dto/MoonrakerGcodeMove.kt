/*
 * Decodes the gcode_move status object with kotlinx.serialization, keeping every field nullable
 * with a null default so that partial status updates still decode. backFillWithPrevious then
 * layers such a partial update over an earlier snapshot.
 */
package de.norlevo.octoapp.engine.moonraker.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class MoonrakerGcodeMove(
    @SerialName("absolute_coordinates") val absoluteCoordinates: Boolean? = null,
    @SerialName("absolute_extrude") val absoluteExtrude: Boolean? = null,
    @SerialName("extrude_factor") val extrudeFactor: Float? = null,
    @SerialName("gcode_position") val gcodePosition: List<Float?>? = null,
    @SerialName("homing_origin") val homingOrigin: List<Float?>? = null,
    val position: List<Float?>? = null,
    val speed: Float? = null,
    @SerialName("speed_factor") val speedFactor: Float? = null
) : MoonrakerStatusItem {
    /**
     * Each field keeps its own value when non-null and otherwise takes the previous one. If
     * previous is another item type, the safe cast gives null, so missing fields stay null. Lists
     * are swapped whole, not merged entry by entry: a new gcodePosition of [1.0, null] keeps its
     * null entry.
     */
    override fun backFillWithPrevious(previous: MoonrakerStatusItem): MoonrakerGcodeMove = copy(
        absoluteCoordinates = absoluteCoordinates ?: (previous as? MoonrakerGcodeMove)?.absoluteCoordinates,
        absoluteExtrude = absoluteExtrude ?: (previous as? MoonrakerGcodeMove)?.absoluteExtrude,
        extrudeFactor = extrudeFactor ?: (previous as? MoonrakerGcodeMove)?.extrudeFactor,
        gcodePosition = gcodePosition ?: (previous as? MoonrakerGcodeMove)?.gcodePosition,
        homingOrigin = homingOrigin ?: (previous as? MoonrakerGcodeMove)?.homingOrigin,
        position = position ?: (previous as? MoonrakerGcodeMove)?.position,
        speed = speed ?: (previous as? MoonrakerGcodeMove)?.speed,
        speedFactor = speedFactor ?: (previous as? MoonrakerGcodeMove)?.speedFactor,
    )
}
