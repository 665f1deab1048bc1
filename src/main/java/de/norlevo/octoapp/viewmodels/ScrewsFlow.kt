package de.norlevo.octoapp.viewmodels

import de.norlevo.octoapp.base.data.models.PrinterConfigurationV3
import de.norlevo.octoapp.engine.models.settings.Settings
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ScrewsFlow(private val upstream: Flow<PrinterConfigurationV3?>) : Flow<List<Settings.KlipperBedLeveling.ScrewsTiltAdjust.Screw>?> {
    override suspend fun collect(collector: FlowCollector<List<Settings.KlipperBedLeveling.ScrewsTiltAdjust.Screw>?>) {
        upstream.collect {
            // A null configuration or any missing link emits null instead of being skipped, so
            // downstream can clear its screws.
            collector.emit(it?.settings?.plugins?.klipperBedLeveling?.screwsTiltAdjust?.screws)
        }
    }
}
