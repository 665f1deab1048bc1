/*
 * Unloads one MMU slot: the instance id picks the printer engine, and the unit and slot ids go
 * unchanged to unloadSlot on its MMU API.
 */
package de.norlevo.octoapp.base.usecase.mmu

import de.norlevo.octoapp.base.network.PrinterEngineProvider
import de.norlevo.octoapp.base.usecase.UseCase

class MmuUnloadSlotUseCase(private val printerEngineProvider: PrinterEngineProvider) : UseCase<MmuUnloadSlotUseCase.Params, Unit>() {
    override suspend fun doExecute(param: Params, logger: Logger) {
        val printerEngine = printerEngineProvider.printer(param.instanceId)
        // Without an MMU API the call stops here with IllegalArgumentException.
        val mmuApi = printerEngine.mmuApi ?: throw IllegalArgumentException("MMU is not supported by this printer engine")
        mmuApi.unloadSlot(unitId = param.unitId, slotId = param.slotId)
    }

    data class Params(
        val instanceId: String,
        val unitId: Int,
        val slotId: Int,
    )
}
