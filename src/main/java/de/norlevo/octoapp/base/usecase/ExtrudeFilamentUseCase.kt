/*
 * Moves filament on one printer at the given speed, then records the length in the extrusion
 * history.
 */
package de.norlevo.octoapp.base.usecase

import de.norlevo.octoapp.base.data.repository.ExtrusionHistoryRepository
import de.norlevo.octoapp.base.network.PrinterEngineProvider

/**
 * Extrudes (or, with a negative length, retracts) filament and keeps the length as a shortcut.
 */
class ExtrudeFilamentUseCase(
    private val printerEngineProvider: PrinterEngineProvider,
    private val extrusionHistoryRepository: ExtrusionHistoryRepository,
) : UseCase<ExtrudeFilamentUseCase.Param, Unit>() {

    override suspend fun doExecute(param: Param, logger: Logger) {
        printerEngineProvider.printer(param.instanceId).printerApi.extrudeFilament(length = param.extrudeLengthMm, speedMmMin = param.speedMmMin)
        // Recorded only after the printer call returns, so a throwing extrusion leaves the history
        // unchanged. record takes no instance id, so the history is not per printer.
        extrusionHistoryRepository.record(param.extrudeLengthMm)
    }

    data class Param(
        val extrudeLengthMm: Float,
        val speedMmMin: Float,
        val instanceId: String,
    )
}
