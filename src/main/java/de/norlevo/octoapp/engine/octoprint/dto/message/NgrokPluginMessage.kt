/*
 * Holds an optional tunnel string, defaulting to null when absent, usable as OctoMessage or
 * Message.
 */
package de.norlevo.octoapp.engine.octoprint.dto.message

import de.norlevo.octoapp.engine.models.event.Message
import de.norlevo.octoapp.engine.octoprint.dto.event.OctoMessage
import kotlinx.serialization.Serializable

@Serializable
data class NgrokPluginMessage(
    val tunnel: String? = null,
) : OctoMessage, Message
