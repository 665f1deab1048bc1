package de.norlevo.octoapp.base.usecase

import de.norlevo.octoapp.base.network.PrinterEngineProvider
import de.norlevo.octoapp.engine.asOctoPrint
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Answers the MMU2's question which filament to print with, through OctoPrint's MMU2 filament
 * select plugin. The choice counts from 0.
 */
class SelectMmu2FilamentUseCase(
    private val printerEngineProvider: PrinterEngineProvider,
) : UseCase<SelectMmu2FilamentUseCase.Params, Unit>() {

    override suspend fun doExecute(param: Params, logger: Logger) =
        printerEngineProvider.printer(param.instanceId).asOctoPrint().postPlugin(
            "mmu2filamentselect",
            buildJsonObject { put("command", "select"); put("choice", param.choice) },
        )

    data class Params(
        val instanceId: String,
        val choice: Int,
    )
}
