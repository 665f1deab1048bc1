/*
 * Builds UI settings from each preferences snapshot, copying only the left-hand mode and compact
 * layout flags, and forwards them to the wrapped collector.
 */
package de.norlevo.octoapp.viewmodels

import de.norlevo.octoapp.base.OctoPreferences
import kotlinx.coroutines.flow.FlowCollector

class UiSettingsCollector(
    private val collector: FlowCollector<BaseOrchestratorViewModelCore.UiSettings>
) : FlowCollector<OctoPreferences> {
    override suspend fun emit(value: OctoPreferences) {
        collector.emit(
            value.let { input ->
                val result = BaseOrchestratorViewModelCore.UiSettings(
                    leftHandMode = input.leftHandMode,
                    compactMode = input.compactLayout,
                )

                // A change to any other preference still emits, so equal settings can be repeated.
                result
            }
        )
    }
}
