/*
 * Each collect call subscribes to the source anew through a fresh ActiveInstanceIdCollector, so no
 * state is shared between collectors.
 */
package de.norlevo.octoapp.viewmodels

import de.norlevo.octoapp.base.data.models.PrinterConfigurationV3
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

// Maps the active printer configuration to its id
class ActiveInstanceIdFlow(
    private val source: Flow<PrinterConfigurationV3?>,
) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        // Suspends until the source completes, and any exception from the source reaches the
        // caller.
        source.collect(
            ActiveInstanceIdCollector(
                collector = collector,
            )
        )
    }
}
