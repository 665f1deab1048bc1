/*
 * Serializable command body pairing the command string with an ip string, sent through the
 * CommandBody interface.
 */
package de.norlevo.octoapp.engine.octoprint.dto.plugins.wemoswitch

import de.norlevo.octoapp.engine.octoprint.CommandBody
import kotlinx.serialization.Serializable

@Serializable
data class WemoSwitchCommand(
    override val command: String,
    val ip: String,
) : CommandBody {
    /**
     * Only delegates to the CommandBody default log, adding no fields.
     */
    override fun log() {
        super.log()
    }
}
