/*
 * Runs one system command on the printer with [Param.instanceId] and returns the system API's
 * result unchanged. Errors are not caught here.
 */
package de.norlevo.octoapp.base.usecase

import de.norlevo.octoapp.base.network.PrinterEngineProvider
import de.norlevo.octoapp.engine.models.system.SystemCommand

class ExecuteSystemCommandUseCase(
    private val printerEngineProvider: PrinterEngineProvider,
) : UseCase<ExecuteSystemCommandUseCase.Param, Unit>() {

    override suspend fun doExecute(param: Param, logger: Logger) =
        printerEngineProvider.printer(param.instanceId).systemApi.executeSystemCommand(param.command)

    data class Param(
        val command: SystemCommand,
        val instanceId: String,
    )
}
