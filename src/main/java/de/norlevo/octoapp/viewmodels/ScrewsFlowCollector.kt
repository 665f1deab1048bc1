package de.norlevo.octoapp.viewmodels

import de.norlevo.octoapp.base.data.models.PrinterConfigurationV3
import de.norlevo.octoapp.engine.models.settings.Settings
import kotlinx.coroutines.flow.FlowCollector

internal class ScrewsFlowCollector(
    private val collector: FlowCollector<List<Settings.KlipperBedLeveling.BedScrews.Screw>?>,
) : FlowCollector<PrinterConfigurationV3?> {
    override suspend fun emit(value: PrinterConfigurationV3?) {
        // A null configuration or any missing nested setting emits null; no upstream value is
        // skipped.
        collector.emit(value?.settings?.plugins?.klipperBedLeveling?.bedScrews?.screws)
    }
}
