/*
 * Holds an output pin status, where a missing value falls back to the previous one.
 */
package de.norlevo.octoapp.engine.moonraker.dto

import kotlinx.serialization.Serializable

@Serializable
data class MoonrakerOutputPin(
    val value: Float? = null
) : MoonrakerStatusItem {
    override fun backFillWithPrevious(previous: MoonrakerStatusItem): MoonrakerOutputPin {
        val previousConverted = previous as? MoonrakerOutputPin
        // A value of 0 is non-null, so it is kept.
        return copy(value = value ?: previousConverted?.value)
    }
}
