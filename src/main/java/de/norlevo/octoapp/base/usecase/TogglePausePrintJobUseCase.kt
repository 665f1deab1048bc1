/*
 * Reads the printer's current state and sends resume if it is paused, otherwise pause.
 */
package de.norlevo.octoapp.base.usecase

import de.norlevo.octoapp.base.network.PrinterEngineProvider
import de.norlevo.octoapp.engine.models.commands.JobCommand

/**
 * Resumes a paused print, pauses any other.
 */
class TogglePausePrintJobUseCase(
    private val printerEngineProvider: PrinterEngineProvider,
) : UseCase<TogglePausePrintJobUseCase.Params, Unit>() {

    override suspend fun doExecute(param: Params, logger: Logger) {
        val printer = printerEngineProvider.printer(param.instanceId)
        // Any state that is not flagged as paused, idle included, leads to a pause command.
        val paused = printer.printerApi.getPrinterState().state.flags.paused
        printer.jobApi.executeJobCommand(if (paused) JobCommand.ResumeJobCommand else JobCommand.PauseJobCommand)
    }

    data class Params(val instanceId: String)
}
