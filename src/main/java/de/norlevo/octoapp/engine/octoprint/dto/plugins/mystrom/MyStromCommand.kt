/*
 * JSON body holding only a command string, posted by the myStrom and Ophom APIs.
 */
package de.norlevo.octoapp.engine.octoprint.dto.plugins.mystrom

import de.norlevo.octoapp.engine.octoprint.CommandBody
import kotlinx.serialization.Serializable

@Serializable
data class MyStromCommand(
    override val command: String,
) : CommandBody
