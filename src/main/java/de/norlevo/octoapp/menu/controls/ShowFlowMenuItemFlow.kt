/*
 * Exposes progress widget settings as a Boolean flow.
 */
package de.norlevo.octoapp.menu.controls

import de.norlevo.octoapp.base.data.models.ProgressWidgetSettings
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ShowFlowMenuItemFlow(private val flow: Flow<ProgressWidgetSettings>) : Flow<Boolean> {

    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Every collect call collects the upstream again, through a fresh ShowFlowCollector that
        // wraps the caller's collector.
        flow.collect(ShowFlowCollector(collector))
    }
}
