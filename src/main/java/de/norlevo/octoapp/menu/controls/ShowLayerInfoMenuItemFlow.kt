/*
 * Derives a Boolean flow of showLayer flags from progress widget settings. Each collect call
 * collects the source again through a new ShowLayerInfoMenuItemCollector.
 */
package de.norlevo.octoapp.menu.controls

import de.norlevo.octoapp.base.data.models.ProgressWidgetSettings
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ShowLayerInfoMenuItemFlow(private val flow: Flow<ProgressWidgetSettings>) : Flow<Boolean> {

    override suspend fun collect(collector: FlowCollector<Boolean>) {
        flow.collect(ShowLayerInfoMenuItemCollector(collector))
    }
}
