/*
 * Serializable print-head command bodies, each pairing its parameters with a fixed command string.
 */
package de.norlevo.octoapp.engine.octoprint.dto.commands

import kotlinx.serialization.Serializable

@Serializable
sealed class OctoPrintHeadCommand {

    @Serializable
    data class HomePrintHeadCommand(
        val axes: List<String>
    ) : OctoPrintHeadCommand() {
        /**
         * Set in the class body, not the constructor, so callers cannot change it.
         */
        val command: String = "home"
    }

    @Serializable
    data class JogPrintHeadCommand(
        val x: Float = 0f,
        val y: Float = 0f,
        val z: Float = 0f,
        val speed: Int? = null
    ) : OctoPrintHeadCommand() {
        val command: String = "jog"
    }
}
