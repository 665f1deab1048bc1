/*
 * Decodes printing time and idle state from a status payload; keys missing from an update stay
 * null until merged.
 */
package de.norlevo.octoapp.engine.moonraker.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class MoonrakerIdleTimeout(
    @SerialName("printing_time")
    val printingTime: Float? = null,
    @SerialName("state")
    val state: String? = null
) : MoonrakerStatusItem {
    /**
     * For example, an update that sets only state keeps the earlier printingTime.
     */
    override fun backFillWithPrevious(previous: MoonrakerStatusItem) = copy(
        printingTime = printingTime ?: (previous as? MoonrakerIdleTimeout)?.printingTime,
        state = state ?: (previous as? MoonrakerIdleTimeout)?.state,
    )
}
