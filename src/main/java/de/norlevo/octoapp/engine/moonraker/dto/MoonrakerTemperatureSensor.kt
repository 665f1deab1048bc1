/*
 * Holds a temperature sensor's decoded status, with measured min and max read from snake_case
 * keys; nullable fields let backFillWithPrevious merge a partial update onto earlier state.
 */
package de.norlevo.octoapp.engine.moonraker.dto

import de.norlevo.octoapp.engine.moonraker.dto.framework.MoonrakerGenericTemperatureSensor
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class MoonrakerTemperatureSensor(
    @SerialName("measured_max_temp") val measuredMaxTemp: Float? = null,
    @SerialName("measured_min_temp") val measuredMinTemp: Float? = null,
    override val temperature: Float? = null,
) : MoonrakerStatusItem, MoonrakerGenericTemperatureSensor {
    /**
     * Each null field falls back to previous only when previous is a MoonrakerTemperatureSensor,
     * so a new temperature replaces the old one while an unsent min or max is kept.
     */
    override fun backFillWithPrevious(previous: MoonrakerStatusItem) = copy(
        measuredMaxTemp = measuredMaxTemp ?: (previous as? MoonrakerTemperatureSensor)?.measuredMaxTemp,
        measuredMinTemp = measuredMinTemp ?: (previous as? MoonrakerTemperatureSensor)?.measuredMinTemp,
        temperature = temperature ?: (previous as? MoonrakerTemperatureSensor)?.temperature,
    )
}
