/*
 * Serializable holder for a relay status flag, which defaults to false when absent.
 */
package de.norlevo.octoapp.engine.octoprint.dto.plugins.octorelay

import kotlinx.serialization.Serializable

@Serializable
data class OctoRelayResponse(
    val status: Boolean = false
)
