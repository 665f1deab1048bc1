/*
 * Adapts a Boolean collector to take progress widget settings, passing on only showFilamentUsed.
 */
package de.norlevo.octoapp.menu.controls

import de.norlevo.octoapp.base.data.models.ProgressWidgetSettings
import kotlinx.coroutines.flow.FlowCollector

class ShowFilamentUsedCollector(
    private val collector: FlowCollector<Boolean>,
) : FlowCollector<ProgressWidgetSettings> {
    override suspend fun emit(value: ProgressWidgetSettings) {
        // Forwards the flag unchanged, with no string conversion.
        collector.emit(value.showFilamentUsed)
    }
}
