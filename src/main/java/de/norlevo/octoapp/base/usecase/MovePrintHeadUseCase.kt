/*
 * Builds one absolute move command from the target coordinates and the optional speed, and sends
 * it through the instance's printer API.
 */
package de.norlevo.octoapp.base.usecase

import de.norlevo.octoapp.base.network.PrinterEngineProvider
import de.norlevo.octoapp.engine.models.commands.PrintHeadCommand

/**
 * Moves the print head to an absolute position (mm).
 */
class MovePrintHeadUseCase(
    private val printerEngineProvider: PrinterEngineProvider,
) : UseCase<MovePrintHeadUseCase.Param, Unit>() {

    override suspend fun doExecute(param: Param, logger: Logger) {
        printerEngineProvider.printer(param.instanceId).printerApi.executePrintHeadCommand(
            PrintHeadCommand.MovePrintHeadCommand(x = param.x, y = param.y, z = param.z, speed = param.speedMmMin)
        )
    }

    /**
     * A null speed is passed on as null. No feed rate is taken from the printer's move settings
     * here, unlike the jog use case.
     */
    data class Param(
        val x: Float,
        val y: Float,
        val z: Float,
        val speedMmMin: Float? = null,
        val instanceId: String,
    )
}
