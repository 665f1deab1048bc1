/*
 * Reads the bed-mesh command stored in the instance's printer configuration and runs it on that
 * printer as one batch of G-code lines.
 */
package de.norlevo.octoapp.base.usecase

import de.norlevo.octoapp.base.data.repository.PrinterConfigurationRepository
import de.norlevo.octoapp.base.network.PrinterEngineProvider
import de.norlevo.octoapp.engine.models.commands.GcodeCommand

class RefreshBedMeshUseCase(
    private val printerConfigurationRepository: PrinterConfigurationRepository,
    private val printerEngineProvider: PrinterEngineProvider,
) : UseCase<RefreshBedMeshUseCase.Param, Unit>() {

    data class Param(val instanceId: String)

    override suspend fun doExecute(param: Param, logger: Logger) {
        val command = printerConfigurationRepository.get(param.instanceId)?.settings?.bedMesh?.command
        /**
         * Throws IllegalArgumentException before any printer call if the configuration, settings,
         * bedMesh or command is null.
         */
        requireNotNull(command) { "Command to refresh mesh not available" }
        /**
         * For example, "A\nB" becomes the batch ["A", "B"], and a trailing newline adds an empty
         * entry.
         */
        printerEngineProvider.printer(param.instanceId).printerApi.executeGcodeCommand(GcodeCommand.Batch(command.split("\n")))
    }
}
