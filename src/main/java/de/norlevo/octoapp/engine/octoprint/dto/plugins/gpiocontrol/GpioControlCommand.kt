/*
 * Serializable pair of a required command string and integer id.
 */
package de.norlevo.octoapp.engine.octoprint.dto.plugins.gpiocontrol

import kotlinx.serialization.Serializable

@Serializable
data class GpioControlCommand(
    val command: String,
    val id: Int,
)
