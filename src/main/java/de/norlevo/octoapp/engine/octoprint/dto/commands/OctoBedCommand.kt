/*
 * Models bed requests as serializable sealed subclasses, one setting a target temperature and one
 * an offset, each tagged with a fixed command name.
 */
package de.norlevo.octoapp.engine.octoprint.dto.commands

import kotlinx.serialization.Serializable

@Serializable
sealed class OctoBedCommand {

    /**
     *   {
     *    "command": "target",
     *    "target": 55.0
     *   }
     */
    @Serializable
    data class SetTargetTemperature(
        val target: Float,
    ) : OctoBedCommand() {
        /**
         * Because this property has a default value, kotlinx.serialization writes it only when the
         * encoder is set to encode defaults.
         */
        val command: String = "target"
    }

    /**
     *   {
     *    "command": "offset",
     *    "offset": 2.0
     *   }
     */
    @Serializable
    data class SetTemperatureOffset(
        val offset: Float,
    ) : OctoBedCommand() {
        val command: String = "offset"
    }
}
