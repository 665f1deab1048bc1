/*
 * Holds a temperature fan's decoded status; every field defaults to null so partial updates still
 * decode, and backFillWithPrevious merges them with the prior state.
 */
package de.norlevo.octoapp.engine.moonraker.dto

import de.norlevo.octoapp.engine.moonraker.dto.framework.MoonrakerGenericTemperatureSensor
import kotlinx.serialization.Serializable

@Serializable
data class MoonrakerTemperatureFan(
    val speed: Float? = null,
    val target: Float? = null,
    override val temperature: Float? = null,
) : MoonrakerStatusItem, MoonrakerGenericTemperatureSensor {
    /**
     * A null field keeps previous's value, e.g. null speed with a previous speed of 0.4 yields
     * 0.4; if previous is another type, nulls stay null.
     */
    override fun backFillWithPrevious(previous: MoonrakerStatusItem) = copy(
        speed = speed ?: (previous as? MoonrakerTemperatureFan)?.speed,
        target = target ?: (previous as? MoonrakerTemperatureFan)?.target,
        temperature = temperature ?: (previous as? MoonrakerTemperatureFan)?.temperature,
    )
}
