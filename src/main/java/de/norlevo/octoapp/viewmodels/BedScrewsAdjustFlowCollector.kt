/*
 * Forwards each message's bed screws adjustment state downstream, one emission per message, and
 * emits null when any nested level is missing rather than skipping it.
 */
package de.norlevo.octoapp.viewmodels

import de.norlevo.octoapp.engine.models.event.Message
import de.norlevo.octoapp.engine.models.tune.TuneState
import kotlinx.coroutines.flow.FlowCollector

internal class BedScrewsAdjustFlowCollector(
    private val collector: FlowCollector<TuneState.ManualProcesses.BedScrewsAdjust?>,
) : FlowCollector<Message> {
    override suspend fun emit(value: Message) {
        // Every message must be Message.Current, because any other kind makes this cast throw
        // ClassCastException.
        collector.emit((value as Message.Current).tuneState?.manualProcesses?.bedScrewsAdjust)
    }
}
