/*
 * Turns a settings flow into a flow of showFilamentUsed flags, one for each upstream emission.
 */
package de.norlevo.octoapp.menu.controls

import de.norlevo.octoapp.base.data.models.ProgressWidgetSettings
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ShowFilamentUsedFlow(
    private val upstream: Flow<ProgressWidgetSettings>,
) : Flow<Boolean> {

    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Each collect call wraps the collector anew and collects upstream again.
        upstream.collect(ShowFilamentUsedCollector(collector))
    }
}
