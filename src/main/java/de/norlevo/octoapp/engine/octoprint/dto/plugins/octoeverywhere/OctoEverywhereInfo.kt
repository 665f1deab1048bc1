/*
 * Decodes OctoEverywhere plugin info from the JSON keys PluginVersion and PrinterId, both required
 * because they have no defaults.
 */
package de.norlevo.octoapp.engine.octoprint.dto.plugins.octoeverywhere

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class OctoEverywhereInfo(
    @SerialName("PluginVersion")
    val version: String,
    @SerialName("PrinterId")
    val printerId: String
)
