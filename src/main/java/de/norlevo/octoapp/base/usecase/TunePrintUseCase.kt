package de.norlevo.octoapp.base.usecase

import de.norlevo.octoapp.base.network.PrinterEngineProvider
import de.norlevo.octoapp.engine.models.commands.GcodeCommand

/**
 * Changes the running print: feed rate (M220) and flow rate (M221) in percent, and the speed of
 * fans (percent, by component). Null values are left as they are.
 */
class TunePrintUseCase(
    private val printerEngineProvider: PrinterEngineProvider,
) : UseCase<TunePrintUseCase.Param, Unit>() {

    override suspend fun doExecute(param: Param, logger: Logger) {
        val printerApi = printerEngineProvider.printer(param.instanceId).printerApi
        val gcode = listOfNotNull(
            param.feedRatePercentage?.let { "M220 S$it" },
            param.flowRatePercentage?.let { "M221 S$it" },
        )
        if (gcode.isNotEmpty()) printerApi.executeGcodeCommand(GcodeCommand.Batch(gcode))
        param.fanSpeedPercentages?.forEach { (component, percent) -> printerApi.setFanSpeed(component, percent) }
    }

    data class Param(
        val feedRatePercentage: Int?,
        val flowRatePercentage: Int?,
        val fanSpeedPercentages: Map<String, Float>?,
        val instanceId: String,
    )
}
