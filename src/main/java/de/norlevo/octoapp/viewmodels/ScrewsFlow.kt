package de.norlevo.octoapp.viewmodels

import de.norlevo.octoapp.base.data.models.PrinterConfigurationV3
import de.norlevo.octoapp.engine.models.settings.Settings
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Cold wrapper: each collect re-collects the upstream flow, emitting one screw list or null per
 * configuration: the screws that [screws] picks from its bed levelling settings (the screws tilt
 * or the bed screws).
 */
class ScrewsFlow<T>(
    private val upstream: Flow<PrinterConfigurationV3?>,
    private val screws: (Settings.KlipperBedLeveling) -> List<T>?,
) : Flow<List<T>?> {
    override suspend fun collect(collector: FlowCollector<List<T>?>) {
        upstream.collect(ScrewsFlowCollector(collector, screws))
    }
}
