/*
 * Sends a Z offset reset to the instance's printer API.
 */
package de.norlevo.octoapp.base.usecase

import de.norlevo.octoapp.base.network.PrinterEngineProvider

/**
 * Takes only the instance id and returns whatever resetZOffset returns.
 */
class ResetZOffsetUseCase(
    private val printerEngineProvider: PrinterEngineProvider,
) : UseCase<ResetZOffsetUseCase.Param, Unit>() {

    override suspend fun doExecute(param: Param, logger: Logger) =
        printerEngineProvider.printer(param.instanceId).printerApi.resetZOffset()

    data class Param(val instanceId: String)
}
