package de.norlevo.octoapp.viewmodels

import de.norlevo.octoapp.base.data.models.PrinterConfigurationV3
import de.norlevo.octoapp.engine.models.event.Event

import kotlinx.coroutines.flow.FlowCollector

/**
 * Maps the connected event (null while disconnected) to Triple<PrinterConfigurationV3, Event.Connected?, Boolean> and emits it to the downstream flow
 */
internal class ConnectionStateMapCollector(
    private val instance: PrinterConfigurationV3,
    private val showLabelInBanner: Boolean,
    private val downstream: FlowCollector<Triple<PrinterConfigurationV3, Event.Connected?, Boolean>>,
) : FlowCollector<Event.Connected?> {

    override suspend fun emit(value: Event.Connected?) {
        downstream.emit(Triple(instance, value, showLabelInBanner))
    }
}
