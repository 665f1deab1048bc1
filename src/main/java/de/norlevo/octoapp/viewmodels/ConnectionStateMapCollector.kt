package de.norlevo.octoapp.viewmodels

import de.norlevo.octoapp.base.data.models.PrinterConfigurationV3
import de.norlevo.octoapp.engine.models.event.Event

import kotlinx.coroutines.flow.FlowCollector

/**
 * Maps the connected event to Triple<PrinterConfigurationV3, Event.Connected, Boolean> and emits it to the downstream flow
 */
private class ConnectionStateMapCollector(
    private val instance: PrinterConfigurationV3,
    private val showLabelInBanner: Boolean,
    private val downstream: FlowCollector<Triple<PrinterConfigurationV3, Event.Connected, Boolean>>,
) : FlowCollector<Event> {

    /**
     * Upstream must emit only Event.Connected, because any other event makes the cast throw and
     * stops collection.
     */
    override suspend fun emit(value: Event) {
        downstream.emit(Triple(instance, value as Event.Connected, showLabelInBanner))
    }
}
