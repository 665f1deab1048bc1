/*
 * Asks the MMU API of one printer instance's engine to eject a slot, passing the unit and slot ids
 * through unchanged.
 */
package de.norlevo.octoapp.base.usecase.mmu

import de.norlevo.octoapp.base.network.PrinterEngineProvider
import de.norlevo.octoapp.base.usecase.UseCase

class MmuEjectSlotUseCase(private val printerEngineProvider: PrinterEngineProvider) : UseCase<MmuEjectSlotUseCase.Params, Unit>() {
    override suspend fun doExecute(param: Params, logger: Logger) {
        val printerEngine = printerEngineProvider.printer(param.instanceId)
        // An engine without an MMU API makes this fail with IllegalArgumentException before any
        // eject request is made.
        val mmuApi = printerEngine.mmuApi ?: throw IllegalArgumentException("MMU is not supported by this printer engine")
        mmuApi.ejectSlot(unitId = param.unitId, slotId = param.slotId)
    }

    data class Params(
        val instanceId: String,
        val unitId: Int,
        val slotId: Int,
    )
}
