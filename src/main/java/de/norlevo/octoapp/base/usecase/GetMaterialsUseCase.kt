package de.norlevo.octoapp.base.usecase

import de.norlevo.octoapp.base.network.PrinterEngineProvider
import de.norlevo.octoapp.engine.models.material.Material

/**
 * The materials (spools) of the printer's material manager, none when it has no manager.
 */
class GetMaterialsUseCase(
    private val printerEngineProvider: PrinterEngineProvider,
) : UseCase<GetMaterialsUseCase.Params, List<Material>>() {

    override suspend fun doExecute(param: Params, logger: Logger): List<Material> {
        val engine = printerEngineProvider.printer(param.instanceId)
        return engine.materialsApi.getMaterials(engine.settingsApi.getSettings())
    }

    data class Params(val instanceId: String)
}
