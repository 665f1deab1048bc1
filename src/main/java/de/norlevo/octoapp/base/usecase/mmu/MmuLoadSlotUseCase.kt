/*
 * Loads one MMU slot by resolving the printer engine for the instance id and calling its MMU API
 * with the given unit and slot ids.
 */
package de.norlevo.octoapp.base.usecase.mmu

import de.norlevo.octoapp.base.network.PrinterEngineProvider
import de.norlevo.octoapp.base.usecase.UseCase

class MmuLoadSlotUseCase(private val printerEngineProvider: PrinterEngineProvider) : UseCase<MmuLoadSlotUseCase.Params, Unit>() {
    override suspend fun doExecute(param: Params, logger: Logger) {
        val printerEngine = printerEngineProvider.printer(param.instanceId)
        // A null MMU API aborts with IllegalArgumentException, so no load is attempted.
        val mmuApi = printerEngine.mmuApi ?: throw IllegalArgumentException("MMU is not supported by this printer engine")
        mmuApi.loadSlot(unitId = param.unitId, slotId = param.slotId)
    }

    data class Params(
        val instanceId: String,
        val unitId: Int,
        val slotId: Int,
    )
}
