package de.norlevo.octoapp.engine.moonraker.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field defaults to null, so keys missing from the stored document decode as null instead of
 * failing.
 */
@Serializable
data class MoonrakerMainsailDatabase(
    val console: Console? = null,
    val control: Control? = null,
    val gcodeViewer: GcodeViewer? = null,
    @SerialName("gcodehistory") val gcodeHistory: GcodeHistory? = null,
    val general: General? = null,
    val initVersion: String? = null,
    val macros: Macros? = null,
    val miscellaneous: Miscellaneous? = null,
    val presets: Presets? = null,
    val uiSettings: UiSettings? = null,
    val view: View? = null
) {
    /**
     * An empty companion lets extension members be declared on the type itself.
     */
    companion object;

    @Serializable
    data class Console(
        @SerialName("cleared_since") val clearedSince: Long? = null,
        val hideWaitTemperatures: Boolean? = null
    ) {
        companion object
    }
}
