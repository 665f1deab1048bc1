package de.norlevo.octoapp.engine.bambu.dto.framework

import de.norlevo.octoapp.engine.framework.connection.PrinterStatus
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Decoding fails when the ipcam object is absent, as it has no default.
 */
@Serializable
data class BambuStatus(
    private val ipcam: Ipcam,
) : PrinterStatus {

    /**
     * Missing keys decode to null rather than failing.
     */
    @Serializable
    data class Ipcam(
        @SerialName("ipcam_dev") val ipcamDev: String? = null,
        @SerialName("ipcam_record") val ipcamRecord: String? = null,
        val resolution: String? = null,
        val timelapse: String? = null
    )

    @Serializable
    data class LightsReport(
        val mode: String? = null,
        val node: String? = null,
    )
}
