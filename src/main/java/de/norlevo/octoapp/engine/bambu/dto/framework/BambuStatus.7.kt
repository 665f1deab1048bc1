package de.norlevo.octoapp.engine.bambu.dto.framework

import de.norlevo.octoapp.engine.framework.connection.PrinterStatus
import kotlinx.serialization.Serializable

/**
 * ams has no default, so decoding fails without it.
 */
@Serializable
data class BambuStatus(
    private val ams: Ams,
) : PrinterStatus {

    /**
     * Every field defaults to null, so payloads omitting any still decode; bit fields stay
     * unparsed strings.
     */
    @Serializable
    data class Ams(
        val ams: List<Am>? = null,
        val amsExistBits: String? = null,
        val insertFlag: Boolean? = null,
        val powerOnFlag: Boolean? = null,
        val trayExistBits: String? = null,
        val trayIsBblBits: String? = null,
        val trayNow: String? = null,
        val trayPre: String? = null,
        val trayReadDoneBits: String? = null,
        val trayReadingBits: String? = null,
        val trayTar: String? = null,
        val version: Int? = null
    )
}
