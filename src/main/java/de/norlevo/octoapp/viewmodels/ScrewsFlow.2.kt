package de.norlevo.octoapp.viewmodels

import de.norlevo.octoapp.base.data.models.PrinterConfigurationV3
import de.norlevo.octoapp.engine.models.settings.Settings
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Cold wrapper: each collect re-collects the upstream flow, emitting one screw list or null per
 * configuration.
 */
private class ScrewsFlow(private val flow: Flow<PrinterConfigurationV3?>) : Flow<List<Settings.KlipperBedLeveling.BedScrews.Screw>?> {
    override suspend fun collect(collector: FlowCollector<List<Settings.KlipperBedLeveling.BedScrews.Screw>?>) {
        flow.collect(ScrewsFlowCollector(collector))
    }
}
