/*
 * Decodes heater and sensor name lists from a status payload, so that a partial update can be
 * merged onto the previous snapshot.
 */
package de.norlevo.octoapp.engine.moonraker.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class MoonrakerHeaters(
    @SerialName("available_heaters")
    val availableHeaters: List<String?>? = null,
    @SerialName("available_sensors")
    val availableSensors: List<String?>? = null
) : MoonrakerStatusItem {
    /**
     * Null fields take the previous value; if the previous item is of another type, they stay
     * null.
     */
    override fun backFillWithPrevious(previous: MoonrakerStatusItem) = copy(
        availableHeaters = availableHeaters ?: (previous as? MoonrakerHeaters)?.availableHeaters,
        availableSensors = availableSensors ?: (previous as? MoonrakerHeaters)?.availableSensors,
    )
}
