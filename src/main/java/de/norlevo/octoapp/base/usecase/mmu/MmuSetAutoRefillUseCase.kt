/*
 * Turns auto-refill on or off through the MMU API of one printer instance's engine; no unit or
 * slot is involved, so Params holds only the instance id and the flag.
 */
package de.norlevo.octoapp.base.usecase.mmu

import de.norlevo.octoapp.base.network.PrinterEngineProvider
import de.norlevo.octoapp.base.usecase.UseCase

class MmuSetAutoRefillUseCase(private val printerEngineProvider: PrinterEngineProvider) : UseCase<MmuSetAutoRefillUseCase.Params, Unit>() {
    override suspend fun doExecute(param: Params, logger: Logger) {
        val printerEngine = printerEngineProvider.printer(param.instanceId)
        // Throws IllegalArgumentException when the engine has no MMU API.
        val mmuApi = printerEngine.mmuApi ?: throw IllegalArgumentException("MMU is not supported by this printer engine")
        mmuApi.setAutoRefill(enabled = param.enabled)
    }

    data class Params(
        val instanceId: String,
        val enabled: Boolean,
    )
}
