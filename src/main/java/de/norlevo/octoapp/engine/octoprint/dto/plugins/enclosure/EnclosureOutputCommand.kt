/*
 * Serializable body with one boolean status field, encoded under the key status.
 */
package de.norlevo.octoapp.engine.octoprint.dto.plugins.enclosure

import kotlinx.serialization.Serializable

@Serializable
data class EnclosureOutputCommand(
    val status: Boolean
)
