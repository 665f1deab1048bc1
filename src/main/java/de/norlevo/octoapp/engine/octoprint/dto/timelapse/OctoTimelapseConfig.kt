/*
 * Timelapse settings as a kotlinx-serializable value; built with no arguments, it describes an
 * unsaved timelapse that is off, with every numeric setting null.
 */
package de.norlevo.octoapp.engine.octoprint.dto.timelapse

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class OctoTimelapseConfig(
    val type: Type = Type.Off,
    val fps: Int? = null,
    val postRoll: Int? = null,
    val save: Boolean = false,
    val minDelay: Float? = null,
    val interval: Int? = null,
    val retractionZHop: Float? = null,
) {
    @Serializable
    enum class Type {
        /**
         * Serial names override the constant names, so ZChange reads and writes as "zchange".
         */
        @SerialName("off")
        Off,

        @SerialName("timed")
        Timed,

        @SerialName("zchange")
        ZChange,
    }
}
