/*
 * Sealed set of serializable chamber temperature commands, each carrying one float plus a fixed
 * command string.
 */
package de.norlevo.octoapp.engine.octoprint.dto.commands

import kotlinx.serialization.Serializable

@Serializable
sealed class OctoChamberCommand {
    @Serializable
    data class SetTargetTemperature(val target: Float) : OctoChamberCommand() {
        /**
         * Set in the body rather than the constructor, so callers cannot change it.
         */
        val command = "target"
    }

    @Serializable
    data class SetTemperatureOffset(val offset: Float) : OctoChamberCommand() {
        val command = "offset"
    }
}
