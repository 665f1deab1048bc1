/*
 * Command body with no parameters whose only member is the fixed command name getPrinterFirmware.
 */
package de.norlevo.octoapp.engine.octoprint.dto.plugins.companion

import de.norlevo.octoapp.engine.octoprint.CommandBody
import kotlinx.serialization.Serializable

@Serializable
internal class GetFirmwareInfoBody : CommandBody {
    override val command: String = "getPrinterFirmware"
}
