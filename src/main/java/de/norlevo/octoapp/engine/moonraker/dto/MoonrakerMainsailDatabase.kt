package de.norlevo.octoapp.engine.moonraker.dto

import kotlinx.serialization.Serializable

/**
 * Mainsail's settings database as returned by Moonraker. Every section is optional
 * and defaults to null when it is missing.
 */
@Serializable
data class MoonrakerMainsailDatabase(
    val console: Console? = null,
    val control: Control? = null,
    val gcodeViewer: GcodeViewer? = null,
    val gcodeHistory: GcodeHistory? = null,
    val general: General? = null,
    val initVersion: String? = null,
    val macros: Macros? = null,
    val miscellaneous: Miscellaneous? = null,
    val presets: Presets? = null,
    val uiSettings: UiSettings? = null,
    val view: View? = null,
) {
}
