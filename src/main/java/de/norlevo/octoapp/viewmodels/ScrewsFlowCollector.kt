package de.norlevo.octoapp.viewmodels

import de.norlevo.octoapp.base.data.models.PrinterConfigurationV3
import de.norlevo.octoapp.engine.models.settings.Settings
import kotlinx.coroutines.flow.FlowCollector

internal class ScrewsFlowCollector<T>(
    private val collector: FlowCollector<List<T>?>,
    private val screws: (Settings.KlipperBedLeveling) -> List<T>?,
) : FlowCollector<PrinterConfigurationV3?> {
    override suspend fun emit(value: PrinterConfigurationV3?) {
        // A null configuration or any missing nested setting emits null instead of being skipped,
        // so downstream can clear its screws.
        collector.emit(value?.settings?.plugins?.klipperBedLeveling?.let(screws))
    }
}
