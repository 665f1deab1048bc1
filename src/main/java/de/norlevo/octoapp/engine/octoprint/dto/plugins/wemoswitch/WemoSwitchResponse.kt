/*
 * Serializable response whose currentState string defaults to null when the field is missing.
 */
package de.norlevo.octoapp.engine.octoprint.dto.plugins.wemoswitch

import kotlinx.serialization.Serializable

@Serializable
data class WemoSwitchResponse(
    val currentState: String? = null
)
