package de.norlevo.octoapp.viewmodels

import de.norlevo.octoapp.engine.models.event.Message
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

// Maps each message to whether it carries print objects
class HasPrintObjectsFlow(private val flow: Flow<Message>) : Flow<Boolean> {
    /**
     * Cold flow: each collect starts a new upstream collection with its own collector, so nothing
     * is shared between collectors.
     */
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        return flow.collect(HasPrintObjectsCollector(collector))
    }
}
