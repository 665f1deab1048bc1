/*
 * Serializable command body holding the overridden command string and a nested device with its id
 * and name.
 */
package de.norlevo.octoapp.engine.octoprint.dto.plugins.tradfri

import de.norlevo.octoapp.engine.octoprint.CommandBody
import kotlinx.serialization.Serializable

@Serializable
data class TradfriCommand(
    override val command: String,
    val dev: Device
) : CommandBody {

    @Serializable
    data class Device(val id: String, val name: String)
}
