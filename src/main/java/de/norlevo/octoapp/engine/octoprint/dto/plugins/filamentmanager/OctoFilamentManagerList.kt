/*
 * Serializable wrapper around a list of spools; decoding fails if the spools key is missing.
 */
package de.norlevo.octoapp.engine.octoprint.dto.plugins.filamentmanager

import kotlinx.serialization.Serializable

@Serializable
data class OctoFilamentManagerList(
    val spools: List<OctoFilamentManagerSpool>
)
