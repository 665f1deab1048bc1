package de.norlevo.octoapp.viewmodels

import de.norlevo.octoapp.base.usecase.GetPrintHistoryUseCase
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

// Reloads the print history for the instance whenever a new trigger value arrives.
internal class PrintHistoryTransform(private val core: QuickPrintControlsViewModelCore, private val instanceId: String) {
    /**
     * The trigger value is ignored and only causes a reload. This suspends until the history flow
     * completes.
     */
    suspend operator fun invoke(collector: FlowCollector<Any>, value: Int) = collector.emitAll(
        core.getPrintHistoryUseCase.execute(
            GetPrintHistoryUseCase.Params(
                instanceId,
                false
            )
        )
    )
}
