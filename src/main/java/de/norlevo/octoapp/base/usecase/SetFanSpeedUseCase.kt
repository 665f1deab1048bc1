package de.norlevo.octoapp.base.usecase

import de.norlevo.octoapp.base.network.PrinterEngineProvider

/**
 * Sets a fan to [Param.targetFanSpeed], a fraction from 0 (off) to 1 (full speed).
 */
class SetFanSpeedUseCase(
    private val printerEngineProvider: PrinterEngineProvider,
) : UseCase<SetFanSpeedUseCase.Param, Unit>() {

    override suspend fun doExecute(param: Param, logger: Logger) =
        printerEngineProvider.printer(param.instanceId).printerApi.setFanSpeed(param.component, param.targetFanSpeed * 100f)

    data class Param(
        val component: String,
        val targetFanSpeed: Float,
        val instanceId: String,
    )
}
