package de.norlevo.octoapp.base.usecase

import de.norlevo.octoapp.base.data.repository.PrinterConfigurationRepository
import de.norlevo.octoapp.base.network.PrinterEngineProvider
import de.norlevo.octoapp.engine.models.commands.GcodeCommand

/**
 * Sets the targets of a preset of the printer's settings, found by name. [CooldownPresetId] is the
 * printer's cooldown preset or, where it has none, target 0 for every component it reports. The
 * preset's G-code runs only when [Params.allowPresetExecution] and [Params.confirmGcodeExecution]
 * agrees.
 */
class ApplyTemperaturePresetUseCase(
    private val printerConfigurationRepository: PrinterConfigurationRepository,
    private val printerEngineProvider: PrinterEngineProvider,
) : UseCase2<ApplyTemperaturePresetUseCase.Params, Unit>() {

    companion object {
        const val CooldownPresetId = "___cooldown"
    }

    override suspend fun doExecute(param: Params, logger: Logger) {
        val settings = printerConfigurationRepository.get(param.instanceId)?.settings
        val preset = if (param.presetId == CooldownPresetId) {
            settings?.cooldownPreset
        } else {
            requireNotNull(settings?.temperaturePresets?.firstOrNull { it.name == param.presetId }) { "No preset ${param.presetId}" }
        }
        val printerApi = printerEngineProvider.printer(param.instanceId).printerApi
        val targets = preset?.components?.mapNotNull { c -> c.target?.let { c.id to it } }?.toMap()
            ?: printerApi.getPrinterState().components.mapValues { 0f }
        logger.i("Applying preset ${param.presetId}: $targets")
        printerApi.setTemperatureTargets(targets)

        val gcode = preset?.gcode?.takeIf { it.isNotBlank() } ?: return
        if (param.allowPresetExecution && param.confirmGcodeExecution(gcode)) {
            printerApi.executeGcodeCommand(GcodeCommand.Batch(gcode.split("\n")))
        }
    }

    data class Params(
        val instanceId: String,
        val presetId: String,
        val allowPresetExecution: Boolean,
        val confirmGcodeExecution: suspend (String) -> Boolean,
    )
}
