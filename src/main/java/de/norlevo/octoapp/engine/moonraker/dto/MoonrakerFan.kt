/*
 * Holds a fan's optional rpm and speed, filling fields absent from a partial update from the
 * previous reading.
 */
package de.norlevo.octoapp.engine.moonraker.dto

import de.norlevo.octoapp.engine.moonraker.dto.framework.MoonrakerGenericFan
import kotlinx.serialization.Serializable

@Serializable
data class MoonrakerFan(
    override val rpm: Float? = null,
    override val speed: Float? = null,
) : MoonrakerGenericFan, MoonrakerStatusItem {
    /**
     * A previous item that is not a MoonrakerFan leaves null fields null.
     */
    override fun backFillWithPrevious(previous: MoonrakerStatusItem) = copy(
        rpm = rpm ?: (previous as? MoonrakerFan)?.rpm,
        speed = speed ?: (previous as? MoonrakerFan)?.speed,
    )
}
