/*
 * Forwards each preferences snapshot downstream as its activePluginIntegrations value, passing
 * repeats of the same value through unfiltered.
 */
package de.norlevo.octoapp.menu.main.settings

import de.norlevo.octoapp.base.OctoPreferences
import kotlinx.coroutines.flow.FlowCollector

class ActivePluginIntegrationsStateFlowCollector(
    private val collector: FlowCollector<Boolean>,
) : FlowCollector<OctoPreferences> {
    override suspend fun emit(value: OctoPreferences) {
        collector.emit(value.activePluginIntegrations)
    }
}
