/*
 * Fetches all printer profiles of one printer and returns one of them by precedence.
 */
package de.norlevo.octoapp.base.usecase

import de.norlevo.octoapp.base.network.PrinterEngineProvider
import de.norlevo.octoapp.engine.models.printer.PrinterProfile

/**
 * The printer's current profile, else its default one, else a generic profile.
 */
class GetCurrentPrinterProfileUseCase(
    private val printerEngineProvider: PrinterEngineProvider,
) : UseCase<GetCurrentPrinterProfileUseCase.Params, PrinterProfile>() {

    override suspend fun doExecute(param: Params, logger: Logger): PrinterProfile {
        val profiles = printerEngineProvider.printer(param.instanceId).printerProfileApi.getPrinterProfiles().values
        // The first profile marked current wins, else the first marked default, else a
        // PrinterProfile() with its defaults. An empty profile map therefore still yields a
        // profile.
        return profiles.firstOrNull { it.current } ?: profiles.firstOrNull { it.default } ?: PrinterProfile()
    }

    data class Params(val instanceId: String)
}
