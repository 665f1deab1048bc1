/*
 * Serializable message with two nullable fields, each defaulting to null when absent, usable as
 * both an OctoMessage and a Message.
 */
package de.norlevo.octoapp.engine.octoprint.dto.message

import de.norlevo.octoapp.engine.models.event.Message
import de.norlevo.octoapp.engine.octoprint.dto.event.OctoMessage
import kotlinx.serialization.Serializable

@Serializable
data class CompanionPluginMessage(
    val m117: String? = null,
    val mmuSelectionActive: Boolean? = null,
) : OctoMessage, Message
