/*
 * Decodes an optional on flag, which stays null when the JSON omits it.
 */
package de.norlevo.octoapp.engine.octoprint.dto.plugins.octohue

import kotlinx.serialization.Serializable

@Serializable
data class OctoHueResponse(
    val on: Boolean? = null
)
