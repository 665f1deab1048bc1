package de.norlevo.octoapp.engine.moonraker.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Unlike the nested types, console and control have no defaults, so their keys are expected in the
 * decoded JSON.
 */
@Serializable
data class MoonrakerMainsailDatabase(
    val console: Console?,
    val control: Control?,
) {
    @Serializable
    data class GcodeHistory(
        @SerialName("entries")
        val entries: List<String?>? = null,
    )

    @Serializable
    data class GcodeViewer(
        @SerialName("klipperCache")
        val klipperCache: KlipperCache? = null,
    ) {
        /**
         * Missing keys decode as null, and each axis list may hold null entries.
         */
        @Serializable
        data class KlipperCache(
            @SerialName("axis_maximum")
            val axisMaximum: List<Float?>? = null,
            @SerialName("axis_minimum")
            val axisMinimum: List<Float?>? = null,
            @SerialName("kinematics")
            val kinematics: String? = null,
        )
    }
}
