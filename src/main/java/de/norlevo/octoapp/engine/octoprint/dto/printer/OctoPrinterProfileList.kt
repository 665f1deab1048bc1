/*
 * Holds printer profiles in a required map keyed by string.
 */
package de.norlevo.octoapp.engine.octoprint.dto.printer

import kotlinx.serialization.Serializable

@Serializable
data class OctoPrinterProfileList(
    val profiles: Map<String, OctoPrinterProfile>
)
