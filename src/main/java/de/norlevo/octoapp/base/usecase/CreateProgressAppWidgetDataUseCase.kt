/*
 * Builds what the progress widget shows for one printer. The label comes from the stored
 * configuration, while the state flags, file name, progress and time left all come from a single
 * job request. The result is stamped with the time it was built.
 */
package de.norlevo.octoapp.base.usecase

import de.norlevo.octoapp.base.data.repository.PrinterConfigurationRepository
import de.norlevo.octoapp.base.network.PrinterEngineProvider

/**
 * What the print progress widget shows for a printer, read from its current job.
 */
class CreateProgressAppWidgetDataUseCase(
    private val printerConfigurationRepository: PrinterConfigurationRepository,
    private val printerEngineProvider: PrinterEngineProvider,
) : UseCase<CreateProgressAppWidgetDataUseCase.Params, CreateProgressAppWidgetDataUseCase.Data>() {

    override suspend fun doExecute(param: Params, logger: Logger): Data {
        // Fails with IllegalArgumentException when the id has no stored configuration, before any
        // network request is made.
        val config = requireNotNull(printerConfigurationRepository[param.instanceId]) { "No printer with id ${param.instanceId}" }
        val job = printerEngineProvider.printer(param.instanceId).jobApi.getJob()
        // completion is a percentage, so dividing by 100 gives a 0..1 fraction: 42.5 becomes
        // 0.425, and a missing completion stays null. createdAt is wall-clock milliseconds at the
        // moment this object is built.
        return Data(
            instanceId = config.id,
            label = config.label,
            isPrinting = job.state.flags.isPrinting(),
            isPaused = job.state.flags.paused,
            isCancelling = job.state.flags.cancelling,
            fileName = job.job.file?.display,
            printProgress = job.progress.completion?.let { it / 100f },
            printTimeLeft = job.progress.printTimeLeft,
            createdAt = System.currentTimeMillis(),
        )
    }

    data class Params(val instanceId: String)

    data class Data(
        val instanceId: String,
        val label: String,
        val isPrinting: Boolean,
        val isPaused: Boolean,
        val isCancelling: Boolean,
        val fileName: String?,
        val printProgress: Float?,
        val printTimeLeft: Long?,
        val createdAt: Long,
    )
}
