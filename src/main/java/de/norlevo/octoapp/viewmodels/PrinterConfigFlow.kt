/*
 * Presents a flow of any type as a PrinterConfigurationV3 flow; each collection wraps the
 * collector in PrinterConfigCollector, which casts every value.
 */
package de.norlevo.octoapp.viewmodels

import de.norlevo.octoapp.base.data.models.PrinterConfigurationV3
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class PrinterConfigFlow<T>(private val source: Flow<T>) : Flow<PrinterConfigurationV3> {
    override suspend fun collect(collector: FlowCollector<PrinterConfigurationV3>) = PrinterConfigCollector<T>(
        collector
    ).let {
        source.collect(it)
    }
}
