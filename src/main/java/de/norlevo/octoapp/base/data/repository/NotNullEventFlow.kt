/*
 * Narrows a nullable event flow to strings by emitting the first topic element of each mailbox
 * new-message event.
 */
package de.norlevo.octoapp.base.data.repository

import de.norlevo.octoapp.engine.models.event.Event
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class NotNullEventFlow(val upstream: Flow<Event?>) : Flow<String> {
    private class NotNullEventFlowCollector(val downstream: FlowCollector<String>) : FlowCollector<Event?> {
        override suspend fun emit(value: Event?) {
            // Nulls, other event types and topics whose first element is missing or null emit
            // nothing.
            if (value is Event.MailboxNewMessage && value.topic.firstOrNull() != null) {
                downstream.emit(value.topic.first())
            }
        }
    }

    override suspend fun collect(collector: FlowCollector<String>) = upstream.collect(NotNullEventFlowCollector(collector))
}
