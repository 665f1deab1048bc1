/*
 * Serializable command body that pairs a command name with the target plug's IP address.
 */
package de.norlevo.octoapp.engine.octoprint.dto.plugins.tplinksmartplug

import de.norlevo.octoapp.engine.octoprint.CommandBody
import kotlinx.serialization.Serializable

@Serializable
data class TpLinkSmartPlugCommand(
    override val command: String,
    val ip: String,
) : CommandBody {

    /**
     * Overrides log() only to delegate to the CommandBody default.
     */
    @Suppress("KotlinConstantConditions")
    override fun log() = super.log()
}
