/*
 * Lists the two file origins, with local and sdcard as their wire names.
 */
package de.norlevo.octoapp.engine.octoprint.dto.files

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class OctoFileOrigin {
    @SerialName("local")
    Local,

    @SerialName("sdcard")
    SdCard,
    ;

    /**
     * Returns the same string as each constant's SerialName, so a change to one needs the same
     * change to the other.
     */
    fun toSerialName() = when (this) {
        Local -> "local"
        SdCard -> "sdcard"
    }
}
