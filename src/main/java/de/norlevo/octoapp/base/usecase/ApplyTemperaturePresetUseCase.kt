package de.norlevo.octoapp.base.usecase

import de.norlevo.octoapp.base.data.repository.PrinterConfigurationRepository
import de.norlevo.octoapp.base.network.PrinterEngineProvider
import de.norlevo.octoapp.engine.models.commands.GcodeCommand
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Sets the targets of a preset of the printer's settings, found by name. [CooldownPresetId] is the
 * printer's cooldown preset or, where it has none, target 0 for every heater it reports. The
 * preset's G-code runs only when [Params.allowPresetExecution] and [Params.confirmGcodeExecution]
 * agrees.
 */
class ApplyTemperaturePresetUseCase(
    private val printerConfigurationRepository: PrinterConfigurationRepository,
    private val printerEngineProvider: PrinterEngineProvider,
) : UseCase<ApplyTemperaturePresetUseCase.Params, Unit>() {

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
            ?: heaters(param.instanceId).associateWith { 0f }
        logger.i("Applying preset ${param.presetId}: $targets")
        printerApi.setTemperatureTargets(targets)

        val gcode = preset?.gcode?.takeIf { it.isNotBlank() } ?: return
        if (param.allowPresetExecution && param.confirmGcodeExecution(gcode)) {
            printerApi.executeGcodeCommand(GcodeCommand.Batch(gcode.split("\n")))
        }
    }

    /**
     * The heaters the last status names as editable (waiting up to 5 s for one) and those the
     * printer state lists.
     */
    private suspend fun heaters(instanceId: String): List<String> {
        val current = withTimeoutOrNull(5.seconds) { printerEngineProvider.passiveCurrentMessageFlow(tag = "ApplyTemperaturePresetUseCase", instanceId = instanceId).first() }
        return (current?.tempEditables.orEmpty() + printerEngineProvider.printer(instanceId).printerApi.getPrinterState().components.keys).distinct()
    }

    data class Params(
        val instanceId: String,
        val presetId: String,
        val allowPresetExecution: Boolean,
        val confirmGcodeExecution: suspend (String) -> Boolean,
    )
}
