/*
 * Serializable command body whose command value defaults to togglehue, so OctoHueCommand() needs
 * no arguments.
 */
package de.norlevo.octoapp.engine.octoprint.dto.plugins.octohue

import de.norlevo.octoapp.engine.octoprint.CommandBody
import kotlinx.serialization.Serializable

@Serializable
data class OctoHueCommand(
    override val command: String = "togglehue",
) : CommandBody
