package de.norlevo.octoapp.engine.octoprint.dto.commands

import kotlinx.serialization.Serializable

/**
 * Command body for tool commands.
 */
@Serializable
internal sealed class OctoToolCommand {

    /**
     * Sets a target temperature value for a given set of tools
     */
    @Serializable
    data class SetTargetTemperature(
        val targets: Map<String, Float>
    ) : OctoToolCommand() {
        /**
         * Declared in the body so callers cannot change it. kotlinx.serialization treats it as a
         * default value, so it is only written when the Json instance encodes defaults.
         */
        val command: String = "target"
    }

    /**
     * Sets the current offset for a given set of tools
     */
    @Serializable
    data class SetTemperatureOffset(
        val offsets: Map<String, Float>
    ) : OctoToolCommand() {
        val command: String = "offset"
    }

    /**
     * Extrudes the given amount of filament at a given speed
     */
    @Serializable
    data class ExtrudeFilament(
        val amount: Int,
        val speed: Float? = null
    ) : OctoToolCommand() {
        /**
         * The same applies here. A null speed is also a default and is left out the same way.
         */
        val command: String = "extrude"
    }

    /**
     * Selects the active tool
     */
    @Serializable
    data class SelectTool(
        val tool: String
    ) : OctoToolCommand() {
        val command: String = "select"
    }
}
