/*
 * Sends the single G-code M112 to the printer with [Params.instanceId] through its printer API,
 * and returns whatever that call returns.
 */
package de.norlevo.octoapp.base.usecase

import de.norlevo.octoapp.base.network.PrinterEngineProvider
import de.norlevo.octoapp.engine.models.commands.GcodeCommand

/**
 * Sends M112, which halts the printer at once.
 */
class EmergencyStopUseCase(
    private val printerEngineProvider: PrinterEngineProvider,
) : UseCase<EmergencyStopUseCase.Params, Unit>() {

    /**
     * No timeout or confirmation is applied here.
     */
    override suspend fun doExecute(param: Params, logger: Logger) =
        printerEngineProvider.printer(param.instanceId).printerApi.executeGcodeCommand(GcodeCommand.Single("M112"))

    data class Params(val instanceId: String)
}
