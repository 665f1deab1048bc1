/*
 * Holds bed-screw status fields decoded from JSON with snake_case keys, each optional, and merges
 * a partial update into the previous snapshot.
 */
package de.norlevo.octoapp.engine.moonraker.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class MoonrakerBedScrews(
    @SerialName("is_active") val isActive: Boolean? = null,
    val state: String? = null,
    @SerialName("current_screw") val currentScrew: Int? = null,
    @SerialName("accepted_screws") val acceptedScrews: Int? = null,
) : MoonrakerStatusItem {
    /**
     * Each null field takes the previous value, but only when previous is a MoonrakerBedScrews, so
     * an update carrying just current_screw 2 keeps the earlier state and is_active.
     */
    override fun backFillWithPrevious(previous: MoonrakerStatusItem) = copy(
        isActive = isActive ?: (previous as? MoonrakerBedScrews)?.isActive,
        state = state ?: (previous as? MoonrakerBedScrews)?.state,
        currentScrew = currentScrew ?: (previous as? MoonrakerBedScrews)?.currentScrew,
        acceptedScrews = acceptedScrews ?: (previous as? MoonrakerBedScrews)?.acceptedScrews,
    )
}
