/*
 * Serializable request body that nests a tool index and a nullable spool id to select a spool for
 * a tool.
 */
package de.norlevo.octoapp.engine.octoprint.dto.plugins.filamentmanager

import kotlinx.serialization.Serializable

@Serializable
data class OctoFilamentManagerSelectionRequest(
    val selection: Selection
) {

    @Serializable
    data class Selection(
        val tool: Int = 0,
        val spool: SpoolSelection
    )

    @Serializable
    data class SpoolSelection(
        val id: String?
    )
}
