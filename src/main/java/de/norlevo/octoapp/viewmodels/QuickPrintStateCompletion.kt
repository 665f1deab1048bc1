/*
 * Logs at error level through Napier when the quick-print state flow completes, using the core's
 * tag and passing along the throwable, if any.
 */
package de.norlevo.octoapp.viewmodels

import de.norlevo.octoapp.base.utils.FlowState
import io.github.aakira.napier.Napier
import kotlinx.coroutines.flow.FlowCollector

/**
 * Logs the completion of the state flow
 */
internal class QuickPrintStateCompletion(
    private val core: QuickPrintControlsViewModelCore
) : suspend (FlowCollector<FlowState<QuickPrintControlsViewModelCore.State>>, Throwable?) -> Unit {

    override suspend fun invoke(
        collector: FlowCollector<FlowState<QuickPrintControlsViewModelCore.State>>,
        e: Throwable?
    ) {
        Napier.e("Completed", e, core.tag)
    }

}
