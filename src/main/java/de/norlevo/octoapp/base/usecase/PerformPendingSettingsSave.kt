/*
 * Asks the printer of the given instance, through its Moonraker view, to run SAVE_CONFIG. The
 * instance id in Params selects the printer.
 */
package de.norlevo.octoapp.base.usecase

import de.norlevo.octoapp.base.network.PrinterEngineProvider
import de.norlevo.octoapp.engine.asMoonraker
import de.norlevo.octoapp.engine.models.commands.GcodeCommand

class PerformPendingSettingsSave(
    private val printerProvider: PrinterEngineProvider
) : UseCase<PerformPendingSettingsSave.Params, Unit>() {
    override suspend fun doExecute(param: Params, logger: Logger) {
        // The command goes as one Single G-code command, not a batch.
        printerProvider.printer(param.instanceId).asMoonraker().printerApi.executeGcodeCommand(GcodeCommand.Single("SAVE_CONFIG"))
    }

    data class Params(val instanceId: String)
}
