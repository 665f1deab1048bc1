/*
 * Holds an optional temperature reading as a generic temperature sensor, keeping the earlier
 * reading when a new status omits it.
 */
package de.norlevo.octoapp.engine.moonraker.dto

import de.norlevo.octoapp.engine.moonraker.dto.framework.MoonrakerGenericTemperatureSensor
import kotlinx.serialization.Serializable

@Serializable
data class MoonrakerTmc2240(
    override val temperature: Float? = null
) : MoonrakerStatusItem, MoonrakerGenericTemperatureSensor {

    /**
     * A previous item of another type leaves a missing temperature null.
     */
    override fun backFillWithPrevious(previous: MoonrakerStatusItem): MoonrakerTmc2240 = copy(
        temperature = temperature ?: (previous as? MoonrakerTmc2240)?.temperature,
    )
}
