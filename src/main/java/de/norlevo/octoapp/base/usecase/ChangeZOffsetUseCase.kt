/*
 * Passes the change as given, sign included, to changeZOffset of the instance's PrinterApi. No
 * range check happens here.
 */
package de.norlevo.octoapp.base.usecase

import de.norlevo.octoapp.base.network.PrinterEngineProvider

/**
 * Moves the Z offset by [Param.change] mm (baby stepping).
 */
class ChangeZOffsetUseCase(
    private val printerEngineProvider: PrinterEngineProvider,
) : UseCase<ChangeZOffsetUseCase.Param, Unit>() {

    override suspend fun doExecute(param: Param, logger: Logger) =
        printerEngineProvider.printer(param.instanceId).printerApi.changeZOffset(param.change)

    data class Param(
        val change: Float,
        val instanceId: String,
    )
}
