/*
 * Decodes an object whose current_value key maps to currentValue; if the key is absent, it decodes
 * as false.
 */
package de.norlevo.octoapp.engine.octoprint.dto.plugins.enclosure

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class EnclosureOutputResponse(
    @SerialName("current_value")
    val currentValue: Boolean = false
)
