/*
 * Fetches settings, system info and printer profiles from the printer's engine, picks one active
 * profile, adds macros when the engine is Moonraker, and stores all of it in the printer's saved
 * configuration. The requests run one after another, and a failure in any of them ends the call
 * before anything is saved.
 */
package de.norlevo.octoapp.base.usecase

import de.norlevo.octoapp.base.data.repository.PrinterConfigurationRepository
import de.norlevo.octoapp.base.network.PrinterEngineProvider
import de.norlevo.octoapp.engine.moonraker.MoonrakerEngine

/**
 * Reads what the printer offers (settings, system info, active printer profile and, on Moonraker,
 * the macros) and saves it with its configuration.
 */
class UpdateInstanceCapabilitiesUseCase(
    private val printerConfigurationRepository: PrinterConfigurationRepository,
    private val printerEngineProvider: PrinterEngineProvider,
) : UseCase<UpdateInstanceCapabilitiesUseCase.Params, Unit>() {

    data class Params(val instanceId: String)

    override suspend fun doExecute(param: Params, logger: Logger) {
        val engine = printerEngineProvider.printer(param.instanceId)
        val settings = engine.settingsApi.getSettings()
        val systemInfo = engine.systemApi.getSystemInfo()
        /**
         * The profile is picked from these: the one flagged current, else the one flagged default,
         * else the only one; with two or more unflagged profiles, none is picked.
         */
        val profiles = engine.printerProfileApi.getPrinterProfiles().values
        // Klipper's one profile is neither flagged current nor default
        val profile = profiles.firstOrNull { it.current } ?: profiles.firstOrNull { it.default } ?: profiles.singleOrNull()
        /**
         * Null for any other engine, so the saved macros stay as they are.
         */
        val macros = (engine as? MoonrakerEngine)?.macroApi?.getMacros()
        logger.i("${systemInfo.interfaceType} with ${systemInfo.capabilities.size} capabilities, profile ${profile?.id}, ${macros?.size ?: 0} macros")

        printerConfigurationRepository.update(param.instanceId) {
            it.copy(
                settings = settings,
                systemInfo = systemInfo,
                activeProfile = profile ?: it.activeProfile,
                macros = macros ?: it.macros,
            )
        }
    }
}
