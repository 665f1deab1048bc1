/*
 * Serializable printer profile reference holding a required id and an optional name.
 */
package de.norlevo.octoapp.engine.octoprint.dto.printer

import kotlinx.serialization.Serializable

@Serializable
data class OctoPrinterProfileReference(
    val id: String,
    val name: String? = null,
)
