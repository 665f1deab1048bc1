/*
 * Wraps a flow of connected events (null while disconnected) so that each value reaches the
 * collector bundled with the fixed instance and banner flag.
 */
package de.norlevo.octoapp.viewmodels

import de.norlevo.octoapp.base.data.models.PrinterConfigurationV3
import de.norlevo.octoapp.engine.models.event.Event

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Maps each connected event (null while disconnected) to Triple<PrinterConfigurationV3, Event.Connected?, Boolean>
 */
internal class ConnectionStateMapFlow(
    private val instance: PrinterConfigurationV3,
    private val showLabelInBanner: Boolean,
    private val upstream: Flow<Event.Connected?>
) : Flow<Triple<PrinterConfigurationV3, Event.Connected?, Boolean>> {

    override suspend fun collect(collector: FlowCollector<Triple<PrinterConfigurationV3, Event.Connected?, Boolean>>) {
        // Each collect call collects upstream anew, and ConnectionStateMapCollector builds each
        // triple.
        upstream.collect(ConnectionStateMapCollector(instance, showLabelInBanner, collector))
    }
}
