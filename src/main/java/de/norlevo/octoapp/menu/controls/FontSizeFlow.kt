/*
 * Turns a settings flow into a flow of fontSize strings, one for each upstream emission.
 */
package de.norlevo.octoapp.menu.controls

import de.norlevo.octoapp.base.data.models.ProgressWidgetSettings
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class FontSizeFlow(
    private val upstream: Flow<ProgressWidgetSettings>,
) : Flow<String> {

    override suspend fun collect(collector: FlowCollector<String>) {
        // Each collect call wraps the collector anew and collects upstream again.
        upstream.collect(FontSizeCollector(collector))
    }
}
