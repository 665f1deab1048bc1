package de.norlevo.octoapp.base.usecase

import de.norlevo.octoapp.base.network.PrinterEngineProvider
import de.norlevo.octoapp.engine.models.commands.PrintHeadCommand

class HomePrintHeadUseCase(
    private val printerEngineProvider: PrinterEngineProvider,
) : UseCase2<HomePrintHeadUseCase.Param, Unit>() {

    override suspend fun doExecute(param: Param, logger: Logger) {
        val axes = when (param.axis) {
            Axis.All -> listOf("x", "y", "z")
            Axis.XY -> listOf("x", "y")
            Axis.Z -> listOf("z")
        }
        printerEngineProvider.printer(param.instanceId).printerApi.executePrintHeadCommand(PrintHeadCommand.HomePrintHeadCommand(axes))
    }

    enum class Axis { All, XY, Z }

    data class Param(
        val axis: Axis,
        val instanceId: String,
    )
}
