/*
 * Starts printing a file on one printer, then injects a print-start event into that printer's
 * event source, so listeners see the print as started before the printer itself reports it.
 */
package de.norlevo.octoapp.base.usecase

import de.norlevo.octoapp.base.network.PrinterEngineProvider
import de.norlevo.octoapp.engine.models.commands.FileCommand
import de.norlevo.octoapp.engine.models.files.FileReference
import de.norlevo.octoapp.engine.models.files.PrintStartSettings

/**
 * Starts printing a file and shows the print as started before the printer reports it.
 */
class StartPrintJobUseCase(
    private val printerEngineProvider: PrinterEngineProvider,
) : UseCase<StartPrintJobUseCase.Params, Unit>() {

    override suspend fun doExecute(param: Params, logger: Logger) {
        val printer = printerEngineProvider.printer(param.instanceId)
        printer.filesApi.executeFileCommand(param.file, FileCommand.PrintFile(param.settings))
        // Runs only after the command has returned; if the command throws, no start is injected.
        printer.eventSource.injectInterpolatedPrintStart(param.file)
    }

    data class Params(
        val file: FileReference.File,
        val settings: PrintStartSettings = PrintStartSettings(),
        val instanceId: String,
    )
}
