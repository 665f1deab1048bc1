/*
 * Holds an optional command name and result, typed as both OctoMessage and Message so one decoded
 * object fits where either is expected.
 */
package de.norlevo.octoapp.engine.octoprint.dto.message

import de.norlevo.octoapp.engine.models.event.Message
import de.norlevo.octoapp.engine.octoprint.dto.event.OctoMessage
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Fields default to null, so payloads lacking cmd_name or cmd_result still decode.
 */
@Serializable
data class NavBarTempPluginMessage(
    @SerialName("cmd_name")
    val cmdName: String? = null,

    @SerialName("cmd_result")
    val cmdResult: String? = null,
) : OctoMessage, Message
