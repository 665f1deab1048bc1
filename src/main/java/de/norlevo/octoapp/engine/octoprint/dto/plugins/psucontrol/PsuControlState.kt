/*
 * Serializable state that holds the power flag as text, which becomes "false" when the field is
 * missing.
 */
package de.norlevo.octoapp.engine.octoprint.dto.plugins.psucontrol

import kotlinx.serialization.Serializable

@Serializable
data class PsuControlState(
    val isPSUOn: String = "false",
)
