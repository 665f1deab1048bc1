/*
 * Adapts a Boolean collector to take progress widget settings, passing on only showFlow.
 */
package de.norlevo.octoapp.menu.controls

import de.norlevo.octoapp.base.data.models.ProgressWidgetSettings
import kotlinx.coroutines.flow.FlowCollector

class ShowFlowCollector(
    private val collector: FlowCollector<Boolean>,
) : FlowCollector<ProgressWidgetSettings> {
    override suspend fun emit(value: ProgressWidgetSettings) {
        // Forwards the flag unchanged, with no string conversion.
        collector.emit(value.showFlow)
    }
}
