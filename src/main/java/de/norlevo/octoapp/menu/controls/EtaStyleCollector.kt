/*
 * Adapts a string collector to take progress widget settings, passing on only their etaStyle as
 * text.
 */
package de.norlevo.octoapp.menu.controls

import de.norlevo.octoapp.base.data.models.ProgressWidgetSettings
import kotlinx.coroutines.flow.FlowCollector

class EtaStyleCollector(
    private val collector: FlowCollector<String>,
) : FlowCollector<ProgressWidgetSettings> {
    override suspend fun emit(value: ProgressWidgetSettings) {
        // Suspends until the downstream collector has handled the value.
        collector.emit(value.etaStyle.toString())
    }
}
