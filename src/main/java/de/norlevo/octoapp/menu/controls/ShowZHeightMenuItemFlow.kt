package de.norlevo.octoapp.menu.controls

import de.norlevo.octoapp.base.data.models.ProgressWidgetSettings
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ShowZHeightMenuItemFlow(
    private val source: Flow<ProgressWidgetSettings?>,
) : Flow<Boolean?> {

    /**
     * Cold flow: each collect re-collects source through a fresh ShowZHeightCollector wrapping the
     * caller's collector.
     */
    override suspend fun collect(collector: FlowCollector<Boolean?>) = source.collect(
        ShowZHeightCollector(collector)
    )
}
