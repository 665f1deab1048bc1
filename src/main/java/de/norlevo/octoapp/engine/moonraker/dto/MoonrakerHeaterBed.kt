/*
 * Bed heater power, target and temperature, each optional, read with kotlinx.serialization and
 * merged with the prior status to fill fields missing from an update.
 */
package de.norlevo.octoapp.engine.moonraker.dto

import de.norlevo.octoapp.engine.moonraker.dto.framework.MoonrakerGenericHeater
import kotlinx.serialization.Serializable

@Serializable
data class MoonrakerHeaterBed(
    override val power: Float? = null,
    override val target: Float? = null,
    override val temperature: Float? = null,
) : MoonrakerGenericHeater, MoonrakerStatusItem {
    /**
     * A null field takes the previous value only when previous is also a bed heater; otherwise it
     * stays null.
     */
    override fun backFillWithPrevious(previous: MoonrakerStatusItem) = copy(
        power = power ?: (previous as? MoonrakerHeaterBed)?.power,
        target = target ?: (previous as? MoonrakerHeaterBed)?.target,
        temperature = temperature ?: (previous as? MoonrakerHeaterBed)?.temperature
    )
}
