/*
 * Looks up the instance's printer engine and hands a single home command for the listed axes to
 * its printer API, returning that call's result.
 */
package de.norlevo.octoapp.base.usecase

import de.norlevo.octoapp.base.network.PrinterEngineProvider
import de.norlevo.octoapp.engine.models.commands.PrintHeadCommand

/**
 * Homes the given axes ("x", "y", "z").
 */
class HomePrintHeadUseCase(
    private val printerEngineProvider: PrinterEngineProvider,
) : UseCase<HomePrintHeadUseCase.Param, Unit>() {

    /**
     * The axis strings are not checked here and go into the command unchanged.
     */
    override suspend fun doExecute(param: Param, logger: Logger) =
        printerEngineProvider.printer(param.instanceId).printerApi.executePrintHeadCommand(PrintHeadCommand.HomePrintHeadCommand(param.axes))

    data class Param(
        val axes: List<String>,
        val instanceId: String,
    )
}
