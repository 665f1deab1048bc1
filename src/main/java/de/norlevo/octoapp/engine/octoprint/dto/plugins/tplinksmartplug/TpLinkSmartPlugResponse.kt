/*
 * Serializable response holding a plug's current state, which stays null when that field is
 * absent.
 */
package de.norlevo.octoapp.engine.octoprint.dto.plugins.tplinksmartplug

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class TpLinkSmartPlugResponse(
    val currentState: State? = null,
) {
    /**
     * Serialized as the lowercase strings on, off and unknown.
     */
    @Serializable
    enum class State {
        @SerialName("on")
        ON,

        @SerialName("off")
        OFF,

        @SerialName("unknown")
        UNKNOWN
    }
}
