/*
 * Models an extruder's status decoded from snake_case JSON keys, where a field is null when the
 * payload omits it; backFillWithPrevious merges a partial update onto the last known state.
 */
package de.norlevo.octoapp.engine.moonraker.dto

import de.norlevo.octoapp.engine.moonraker.dto.framework.MoonrakerGenericHeater
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class MoonrakerExtruder(
    @SerialName("can_extrude") val canExtrude: Boolean? = null,
    override val power: Float? = null,
    @SerialName("pressure_advance") val pressureAdvance: Float? = null,
    @SerialName("smooth_time") val smoothTime: Float? = null,
    override val target: Float? = null,
    override val temperature: Float? = null,
) : MoonrakerGenericHeater, MoonrakerStatusItem {

    /**
     * Present fields win and each null one takes the previous value, so temperature null with
     * previous 200 gives 200; if previous is another status type, the as? casts yield null and the
     * nulls stay.
     */
    override fun backFillWithPrevious(previous: MoonrakerStatusItem) = copy(
        canExtrude = canExtrude ?: (previous as? MoonrakerExtruder)?.canExtrude,
        power = power ?: (previous as? MoonrakerExtruder)?.power,
        pressureAdvance = pressureAdvance ?: (previous as? MoonrakerExtruder)?.pressureAdvance,
        smoothTime = smoothTime ?: (previous as? MoonrakerExtruder)?.smoothTime,
        target = target ?: (previous as? MoonrakerExtruder)?.target,
        temperature = temperature ?: (previous as? MoonrakerExtruder)?.temperature,
    )
}
