/*
 * Single-flag response; a missing state field decodes as false.
 */
package de.norlevo.octoapp.engine.octoprint.dto.plugins.tradfri

import kotlinx.serialization.Serializable

@Serializable
data class TradfriResponse(
    val state: Boolean = false
)
