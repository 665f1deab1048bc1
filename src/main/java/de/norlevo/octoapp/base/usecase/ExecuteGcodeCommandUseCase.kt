/*
 * Sends a single or batch G-code command to one printer, optionally bounded by a coroutine
 * timeout. Only commands marked as coming from the user are then stored in that printer's G-code
 * history.
 */
package de.norlevo.octoapp.base.usecase

import de.norlevo.octoapp.base.data.repository.GcodeHistoryRepository
import de.norlevo.octoapp.base.network.PrinterEngineProvider
import de.norlevo.octoapp.engine.models.commands.GcodeCommand
import kotlinx.coroutines.withTimeout

/**
 * Sends G-code to the printer, within [Param.timeout] ms when given. G-code the user typed is kept
 * as a shortcut.
 */
class ExecuteGcodeCommandUseCase(
    private val printerEngineProvider: PrinterEngineProvider,
    private val gcodeHistoryRepository: GcodeHistoryRepository,
) : UseCase<ExecuteGcodeCommandUseCase.Param, Unit>() {

    override suspend fun doExecute(param: Param, logger: Logger) {
        val printerApi = printerEngineProvider.printer(param.instanceId).printerApi
        // withTimeout throws TimeoutCancellationException when the time runs out, so nothing is
        // recorded in that case. A null timeout runs the call unbounded.
        param.timeout?.let { withTimeout(it) { printerApi.executeGcodeCommand(param.command) } } ?: printerApi.executeGcodeCommand(param.command)
        if (param.fromUser) {
            val commands = when (val c = param.command) {
                is GcodeCommand.Single -> listOf(c.command)
                is GcodeCommand.Batch -> c.commands
            }
            // A batch is stored as one entry with its commands joined by newlines, so G28 and M84
            // become "G28\nM84".
            gcodeHistoryRepository.record(param.instanceId, commands.joinToString("\n"))
        }
    }

    data class Param(
        val command: GcodeCommand,
        val fromUser: Boolean = false,
        val timeout: Long? = null,
        val instanceId: String,
    )
}
