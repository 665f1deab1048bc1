/*
 * Filters each discovery result against the known printer configurations, then collapses services
 * that share a detail label into one before emitting the list downstream.
 */
package de.norlevo.octoapp.viewmodels

import de.norlevo.octoapp.base.data.models.NetworkService
import de.norlevo.octoapp.base.data.models.PrinterConfigurationV3
import de.norlevo.octoapp.base.usecase.DiscoverOctoPrintUseCase

import kotlinx.coroutines.flow.FlowCollector

class FilteredDiscoverCollector(
    private val downstream: FlowCollector<List<NetworkService>>,
    private val core: SignInViewModelCore,
    private val configs: Map<String, PrinterConfigurationV3>,
    private val hasQuickSwitch: Boolean,
) : FlowCollector<DiscoverOctoPrintUseCase.Result> {

    override suspend fun emit(value: DiscoverOctoPrintUseCase.Result) {
        // Only the first component of the result is used; any other fields it carries are ignored
        // here.
        val (services) = value
        val filtered = core.filterAlreadyKnown(services, configs, hasQuickSwitch)
        // groupBy keeps labels in first-seen order and never yields an empty group, so the reduce
        // below cannot throw; an empty filtered list emits an empty list.
        val byDetailLabel = filtered.groupBy { it.detailLabel }
        // Keep the service with the best origin quality per detail label (first one wins on ties)
        downstream.emit(byDetailLabel.map { (_, sameHostName) ->
            sameHostName.reduce { acc, next ->
                if (acc.originQuality < next.originQuality) next else acc
            }
        })
    }
}
