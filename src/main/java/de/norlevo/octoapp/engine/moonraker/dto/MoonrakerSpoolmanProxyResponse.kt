/*
 * Decodes a Spoolman reply passed through Moonraker; either the error or the spool list may be
 * absent, so both default to null.
 */
package de.norlevo.octoapp.engine.moonraker.dto

import de.norlevo.octoapp.engine.dto.SpoolmanSpool
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class MoonrakerSpoolmanProxyResponse(
    val error: Error? = null,
    val response: List<SpoolmanSpool>? = null,
) {
    /**
     * Both error fields may be missing, so a partial error object still decodes.
     */
    @Serializable
    data class Error(
        @SerialName("status_code") val statusCode: Int? = null,
        val message: String? = null,
    )
}
