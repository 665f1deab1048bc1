package de.norlevo.octoapp.engine.moonraker.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * "control" has no default, so decoding fails when that key is missing from the stored data.
 */
@Serializable
class MoonrakerMainsailDatabase(
    @SerialName("control") private val control: Control,
) {

    /**
     * Every field defaults to null, so absent keys decode without error.
     */
    @Serializable
    data class Control(
        @SerialName("enableXYHoming") val enableXYHoming: Boolean? = null,
        @SerialName("extruder") val extruder: Extruder? = null,
        @SerialName("selectedCrossStep") val selectedCrossStep: Int? = null,
        @SerialName("style") val style: String? = null,
        @SerialName("offsetsZ") val offsetsZ: List<Float>? = null,
    ) {

        @Serializable
        data class Extruder(
            @SerialName("feedamount") val feedamount: Float? = null,
            @SerialName("feedrate") val feedrate: Float? = null,
        )
    }
}
