/*
 * Decodes a system info JSON object whose payload sits under a systeminfo key, whose own keys are
 * flat names that contain literal dots.
 */
package de.norlevo.octoapp.engine.octoprint.dto.system

import de.norlevo.octoapp.engine.framework.json.InstantSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlin.time.Instant

@Serializable
data class OctoSystemInfo(
    @SerialName("systeminfo") val info: Nested
){
    /**
     * Defaults apply when a key is absent, so a missing generation time reads as
     * Instant.DISTANT_PAST.
     */
    @Serializable
    data class Nested(
        @SerialName("systeminfo.generated")
        @Serializable(with = InstantSerializer::class)
        val generatedAt: Instant = Instant.DISTANT_PAST,

        @SerialName("printer.firmware")
        val printerFirmware: String? = null,

        @SerialName("octoprint.safe_mode")
        val safeMode: Boolean = false
    )
}
