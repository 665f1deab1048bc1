/*
 * Holds per-stepper enable flags and can take them from an earlier status when they are absent.
 */
package de.norlevo.octoapp.engine.moonraker.dto

import kotlinx.serialization.Serializable

@Serializable
data class MoonrakerStepperEnable(
    val steppers: Map<String, Boolean>? = null,
) : MoonrakerStatusItem {
    /**
     * A null map takes the previous map only if previous is also a MoonrakerStepperEnable;
     * otherwise it stays null.
     */
    override fun backFillWithPrevious(previous: MoonrakerStatusItem) = copy(
        steppers = steppers ?: (previous as? MoonrakerStepperEnable)?.steppers
    )
}
