/*
 * Maps a stream of printer configurations to their ids, emitting one id per configuration.
 */
package de.norlevo.octoapp.base.network

import de.norlevo.octoapp.base.data.models.PrinterConfigurationV3
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class InstanceIdFlow(
    private val source: Flow<PrinterConfigurationV3?>,
) : Flow<String?> {

    override suspend fun collect(collector: FlowCollector<String?>) {
        source.collect {
            // A null configuration becomes a null id, and repeated ids are not filtered.
            collector.emit(it?.id)
        }
    }

}
