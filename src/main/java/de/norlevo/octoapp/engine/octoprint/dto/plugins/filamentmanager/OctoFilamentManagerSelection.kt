/*
 * Serializable filament manager selections, each pairing a tool index with its chosen spool;
 * missing selections decode as empty.
 */
package de.norlevo.octoapp.engine.octoprint.dto.plugins.filamentmanager

import kotlinx.serialization.Serializable

@Serializable
data class OctoFilamentManagerSelection(
    val selections: List<Selection> = emptyList()
) {
    /**
     * A missing tool decodes as 0, but spool has no default, so decoding fails without it.
     */
    @Serializable
    data class Selection(
        val tool: Int = 0,
        val spool: OctoFilamentManagerSpool
    )
}
