/*
 * Snapshots the heater targets, sends the cancel job command, then writes the snapshot back.
 */
package de.norlevo.octoapp.base.usecase

import de.norlevo.octoapp.base.network.PrinterEngineProvider
import de.norlevo.octoapp.engine.models.commands.JobCommand

/**
 * Cancels the print; with [Params.restoreTemperatures] the targets set before are set again
 * afterwards.
 */
class CancelPrintJobUseCase(
    private val printerEngineProvider: PrinterEngineProvider,
) : UseCase<CancelPrintJobUseCase.Params, Unit>() {

    override suspend fun doExecute(param: Params, logger: Logger) {
        val printer = printerEngineProvider.printer(param.instanceId)
        val targets = if (param.restoreTemperatures) {
            // Components without a target are dropped: {tool0: 210, bed: null} keeps only tool0 to
            // 210. The snapshot is taken before the cancel command is sent.
            printer.printerApi.getPrinterState().components.mapNotNull { (k, v) -> v.target?.let { k to it } }.toMap()
        } else {
            emptyMap()
        }
        printer.jobApi.executeJobCommand(JobCommand.CancelJobCommand)
        // An empty snapshot skips the second call. That happens when the flag is off or no target
        // was set.
        if (targets.isNotEmpty()) printer.printerApi.setTemperatureTargets(targets)
    }

    data class Params(
        val restoreTemperatures: Boolean,
        val instanceId: String,
    )
}
