package de.norlevo.octoapp.engine.models.commands

/**
 * Moves in mm, speeds in mm/min. Jog moves relative to the current position, Move to an absolute
 * one.
 */
sealed class PrintHeadCommand {
    data class HomePrintHeadCommand(val axes: List<String>) : PrintHeadCommand()

    data class JogPrintHeadCommand(
        val x: Float = 0f,
        val y: Float = 0f,
        val z: Float = 0f,
        val speed: Float? = null,
    ) : PrintHeadCommand()

    data class MovePrintHeadCommand(
        val x: Float,
        val y: Float,
        val z: Float,
        val speed: Float? = null,
    ) : PrintHeadCommand()
}
