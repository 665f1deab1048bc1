/*
 * Serializable command body carrying the command string and an integer id, sent through the
 * CommandBody interface.
 */
package de.norlevo.octoapp.engine.octoprint.dto.plugins.usbrelaycontrol

import de.norlevo.octoapp.engine.octoprint.CommandBody
import kotlinx.serialization.Serializable

@Serializable
data class UsbRelayControlCommand(
    override val command: String,
    val id: Int,
) : CommandBody {
    /**
     * Only delegates to the CommandBody default log, adding no fields.
     */
    override fun log() {
        super.log()
    }
}
