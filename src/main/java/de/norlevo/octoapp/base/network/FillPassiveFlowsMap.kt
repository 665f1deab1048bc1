/*
 * Whenever the source emits, re-reads all printer configurations and emits their IDs sorted. The
 * emitted source value itself is ignored.
 */
package de.norlevo.octoapp.base.network

import de.norlevo.octoapp.base.data.models.PrinterConfigurationV3
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class FillPassiveFlowsMap(private val source: Flow<PrinterConfigurationV3?>, private val provider: PrinterEngineProvider) : Flow<List<String>> {

  override suspend fun collect(collector: FlowCollector<List<String>>) = source.collect {
    val ids = provider.printerConfigurationRepository.getAll().map { it.id }.sorted()
    collector.emit(ids)
  }
}
