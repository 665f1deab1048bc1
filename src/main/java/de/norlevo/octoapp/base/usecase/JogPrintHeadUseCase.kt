package de.norlevo.octoapp.base.usecase

import de.norlevo.octoapp.base.data.repository.PrinterConfigurationRepository
import de.norlevo.octoapp.base.network.PrinterEngineProvider
import de.norlevo.octoapp.engine.models.commands.PrintHeadCommand

/**
 * Moves the print head by the given distances (mm), each axis inverted and at the feed rate set in
 * the printer's move settings (defaults 4000/4000/1500 mm/min); a move of several axes takes the
 * slowest of their feed rates.
 */
class JogPrintHeadUseCase(
    private val printerConfigurationRepository: PrinterConfigurationRepository,
    private val printerEngineProvider: PrinterEngineProvider,
) : UseCase<JogPrintHeadUseCase.Param, Unit>() {

    override suspend fun doExecute(param: Param, logger: Logger) {
        val settings = printerConfigurationRepository.get(param.instanceId)?.appSettings
        fun sign(inverted: Boolean?) = if (inverted == true) -1f else 1f
        val speed = listOfNotNull(
            (settings?.moveXFeedRate ?: 4000).takeIf { param.xDistance != 0f },
            (settings?.moveYFeedRate ?: 4000).takeIf { param.yDistance != 0f },
            (settings?.moveZFeedRate ?: 1500).takeIf { param.zDistance != 0f },
        ).minOrNull()?.toFloat()
        printerEngineProvider.printer(param.instanceId).printerApi.executePrintHeadCommand(
            PrintHeadCommand.JogPrintHeadCommand(
                x = param.xDistance * sign(settings?.moveXInverted),
                y = param.yDistance * sign(settings?.moveYInverted),
                z = param.zDistance * sign(settings?.moveZInverted),
                speed = speed,
            )
        )
    }

    data class Param(
        val instanceId: String,
        val xDistance: Float = 0f,
        val yDistance: Float = 0f,
        val zDistance: Float = 0f,
    )
}
