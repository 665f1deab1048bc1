/*
 * Each collect call subscribes to the preferences source anew through a fresh UiSettingsCollector,
 * so every preferences emission produces one settings value.
 */
package de.norlevo.octoapp.viewmodels

import de.norlevo.octoapp.base.OctoPreferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

// Maps the preferences to the UI settings
class UiSettingsFlow(
    private val source: Flow<OctoPreferences>,
) : Flow<BaseOrchestratorViewModelCore.UiSettings> {
    override suspend fun collect(collector: FlowCollector<BaseOrchestratorViewModelCore.UiSettings>) {
        // Completes only when the source does.
        source.collect(
            UiSettingsCollector(
                collector = collector,
            )
        )
    }
}
