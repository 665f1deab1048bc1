/*
 * Serializable request body that passes a single command string through the CommandBody interface,
 * keeping its default logging.
 */
package de.norlevo.octoapp.engine.octoprint.dto.plugins.psucontrol

import de.norlevo.octoapp.engine.octoprint.CommandBody
import kotlinx.serialization.Serializable

@Serializable
class PsuControlCommand(override val command: String) : CommandBody {

    override fun log() {
        super.log()
    }
}
