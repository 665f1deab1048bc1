/*
 * Adapts a Boolean collector to take messages, passing on whether each message carries print
 * objects.
 */
package de.norlevo.octoapp.viewmodels

import de.norlevo.octoapp.engine.models.event.Message
import kotlinx.coroutines.flow.FlowCollector

class HasPrintObjectsCollector(private val downstream: FlowCollector<Boolean>) : FlowCollector<Message> {
    override suspend fun emit(value: Message) {
        // The cast throws for any message that is not Message.Current.
        return downstream.emit((value as Message.Current).printObjects != null)
    }
}
