/*
 * Asks the instance's printer API to save the current Z offset.
 */
package de.norlevo.octoapp.base.usecase

import de.norlevo.octoapp.base.network.PrinterEngineProvider

/**
 * Takes only the instance id and returns whatever saveZOffset returns.
 */
class SaveZOffsetToConfigUseCase(
    private val printerEngineProvider: PrinterEngineProvider,
) : UseCase<SaveZOffsetToConfigUseCase.Param, Unit>() {

    override suspend fun doExecute(param: Param, logger: Logger) =
        printerEngineProvider.printer(param.instanceId).printerApi.saveZOffset()

    data class Param(val instanceId: String)
}
