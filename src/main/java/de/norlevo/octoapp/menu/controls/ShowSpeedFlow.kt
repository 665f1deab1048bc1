/*
 * Maps a stream of progress widget settings to a stream of their showSpeed flag. Each collect call
 * collects the source anew and forwards one Boolean per settings value, so no state is kept
 * between collections.
 */
package de.norlevo.octoapp.menu.controls

import de.norlevo.octoapp.base.data.models.ProgressWidgetSettings
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ShowSpeedFlow(private val source: Flow<ProgressWidgetSettings?>) : Flow<Boolean> {

    override suspend fun collect(collector: FlowCollector<Boolean>) {
        source.collect(createCollector(collector))
    }

    private fun createCollector(collector: FlowCollector<Boolean>): Collector<ProgressWidgetSettings?> {
        return Collector(collector)
    }

    private class Collector<T>(private val collector: FlowCollector<Boolean>) : FlowCollector<T> {
        /**
         * Precondition: the source never emits null, since the cast of a null value throws and
         * ends the collection.
         */
        override suspend fun emit(value: T) = collector.emit((value as ProgressWidgetSettings).showSpeed)
    }
}
