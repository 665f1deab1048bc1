package de.norlevo.octoapp.viewmodels.helper.startprint

import de.norlevo.octoapp.base.di.SharedBaseInjector
import de.norlevo.octoapp.base.usecase.GetMaterialsUseCase
import de.norlevo.octoapp.base.usecase.StartPrintJobUseCase
import de.norlevo.octoapp.engine.models.files.FileReference
import de.norlevo.octoapp.engine.models.files.PrintStartSettings
import de.norlevo.octoapp.engine.models.timelapse.TimelapseConfig
import io.github.aakira.napier.Napier

/**
 * Starts a print of a file once what the printer asks for first is settled: the user confirmed the
 * loaded material (where the printer manages materials) and a running timelapse, and chose the
 * start settings the printer offers for the file. Each step the caller still has to settle comes
 * back as the result; the caller asks the user and calls again.
 */
class StartPrintHelper(private val instanceId: String) {

    private val tag = "StartPrintHelper"
    private val startPrintJobUseCase = SharedBaseInjector.get().startPrintJobUseCase()
    private val getMaterialsUseCase = SharedBaseInjector.get().getMaterialsUseCase()
    private val printerEngineProvider = SharedBaseInjector.get().printerEngineProvider

    sealed class Result {
        data object PrintStarted : Result()
        data object MaterialConfirmationRequired : Result()
        data object TimelapseConfirmationRequired : Result()
        data class PrintStartSettingsRequired(val settings: PrintStartSettings) : Result()
    }

    /**
     * Empty [printStartSettings] mean none were chosen yet; a printer that offers none starts the
     * print with them as they are.
     */
    suspend fun startPrint(
        file: FileReference.File,
        materialConfirmed: Boolean,
        timelapseConfirmed: Boolean,
        printStartSettings: PrintStartSettings,
    ): Result {
        val printer = printerEngineProvider.printer(instanceId)
        if (!materialConfirmed && supported("materials") { getMaterialsUseCase.execute(GetMaterialsUseCase.Params(instanceId)) }.isNullOrEmpty().not()) {
            return Result.MaterialConfirmationRequired
        }

        if (!timelapseConfirmed && supported("timelapse") { printer.timelapseApi.getStatus().config.type }.let { it != null && it != TimelapseConfig.Type.Off }) {
            return Result.TimelapseConfirmationRequired
        }

        if (printStartSettings.settings.isEmpty()) {
            val offered = printer.filesApi.getPrintStartSettings(file)
            if (offered.settings.isNotEmpty()) return Result.PrintStartSettingsRequired(offered)
        }

        startPrintJobUseCase.execute(StartPrintJobUseCase.Params(file = file, settings = printStartSettings, instanceId = instanceId))
        return Result.PrintStarted
    }

    // A printer without a material manager or timelapse has nothing to confirm
    private suspend fun <T> supported(what: String, block: suspend () -> T): T? = try {
        block()
    } catch (e: Exception) {
        Napier.i(tag = tag, message = "No $what to confirm: ${e.message}")
        null
    }
}
