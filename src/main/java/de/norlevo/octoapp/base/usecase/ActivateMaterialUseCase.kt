/*
 * Forwards a material activation to the materials API of the engine that PrinterEngineProvider
 * returns for the instance. That call's Unit result becomes this use case's result.
 */
package de.norlevo.octoapp.base.usecase

import de.norlevo.octoapp.base.network.PrinterEngineProvider
import de.norlevo.octoapp.engine.models.UniqueId

/**
 * Makes a material the one loaded in an extruder.
 */
class ActivateMaterialUseCase(
    private val printerEngineProvider: PrinterEngineProvider,
) : UseCase<ActivateMaterialUseCase.Params, Unit>() {

    /**
     * No check is made here, so any failure from the provider or the API reaches the caller
     * unchanged.
     */
    override suspend fun doExecute(param: Params, logger: Logger) =
        printerEngineProvider.printer(param.instanceId).materialsApi.activateMaterial(param.uniqueMaterialId, param.extruderComponent)

    data class Params(
        val instanceId: String,
        val uniqueMaterialId: UniqueId,
        val extruderComponent: String,
    )
}
