/*
 * Serializable command body that sends ip and idx alongside the command name required by
 * CommandBody.
 */
package de.norlevo.octoapp.engine.octoprint.dto.plugins.tasmota

import de.norlevo.octoapp.engine.octoprint.CommandBody
import kotlinx.serialization.Serializable

@Serializable
internal data class TasmotaCommand(
    override val command: String,
    val ip: String,
    val idx: String
) : CommandBody
