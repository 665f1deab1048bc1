/*
 * Turns a stream of preference snapshots into a stream of the activePluginIntegrations flag,
 * subscribing to the source anew on every collect call.
 */
package de.norlevo.octoapp.menu.main.settings

import de.norlevo.octoapp.base.OctoPreferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ActivePluginIntegrationsStateFlow(
    private val source: Flow<OctoPreferences>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        source.collect(ActivePluginIntegrationsStateFlowCollector(collector))
    }
}
