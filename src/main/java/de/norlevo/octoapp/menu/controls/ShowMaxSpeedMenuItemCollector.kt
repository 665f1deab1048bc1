/*
 * Forwards only the showMaxSpeed flag of each progress widget settings value to the wrapped
 * Boolean collector, one emission per input.
 */
package de.norlevo.octoapp.menu.controls

import de.norlevo.octoapp.base.data.models.ProgressWidgetSettings
import kotlinx.coroutines.flow.FlowCollector

class ShowMaxSpeedMenuItemCollector(private val collector: FlowCollector<Boolean>) : FlowCollector<ProgressWidgetSettings> {
    override suspend fun emit(value: ProgressWidgetSettings) {
        collector.emit(value.showMaxSpeed)
    }
}
