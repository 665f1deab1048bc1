/*
 * Adapts a discovery result flow into a flow of filtered, deduplicated service lists by routing
 * upstream emissions through the collector adapter.
 */
package de.norlevo.octoapp.viewmodels

import de.norlevo.octoapp.base.data.models.NetworkService
import de.norlevo.octoapp.base.data.models.PrinterConfigurationV3
import de.norlevo.octoapp.base.usecase.DiscoverOctoPrintUseCase

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class FilteredDiscoverFlow(
    private val upstream: Flow<DiscoverOctoPrintUseCase.Result>,
    private val core: SignInViewModelCore,
    private val configs: Map<String, PrinterConfigurationV3>,
    private val hasQuickSwitch: Boolean,
) : Flow<List<NetworkService>> {

    override suspend fun collect(collector: FlowCollector<List<NetworkService>>) {
        // Each collect call collects upstream again with its own adapter, reusing the configs and
        // quick switch flag captured at construction.
        upstream.collect(FilteredDiscoverCollector(collector, core, configs, hasQuickSwitch))
    }
}
