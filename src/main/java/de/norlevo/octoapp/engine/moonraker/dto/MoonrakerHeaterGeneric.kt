/*
 * Generic heater readings, each optional, deserialized and back-filled from the prior status item
 * the same way.
 */
package de.norlevo.octoapp.engine.moonraker.dto

import de.norlevo.octoapp.engine.moonraker.dto.framework.MoonrakerGenericHeater
import kotlinx.serialization.Serializable

@Serializable
data class MoonrakerHeaterGeneric(
    override val power: Float? = null,
    override val target: Float? = null,
    override val temperature: Float? = null,
) : MoonrakerGenericHeater, MoonrakerStatusItem {
    /**
     * Fields already set win: a new temperature 60 with a null target and a previous target 70
     * gives temperature 60, target 70. A previous item of another type fills nothing.
     */
    override fun backFillWithPrevious(previous: MoonrakerStatusItem) = copy(
        power = power ?: (previous as? MoonrakerHeaterGeneric)?.power,
        target = target ?: (previous as? MoonrakerHeaterGeneric)?.target,
        temperature = temperature ?: (previous as? MoonrakerHeaterGeneric)?.temperature
    )
}
