/*
 * Forwards the id of each emitted printer configuration to the wrapped collector.
 */
package de.norlevo.octoapp.viewmodels

import de.norlevo.octoapp.base.data.models.PrinterConfigurationV3
import kotlinx.coroutines.flow.FlowCollector

class ActiveInstanceIdCollector(
    private val collector: FlowCollector<String?>
) : FlowCollector<PrinterConfigurationV3?> {
    override suspend fun emit(value: PrinterConfigurationV3?) {
        collector.emit(
            value.let { input ->
                val result = input?.id

                // A null configuration forwards a null id rather than being skipped, so each
                // upstream value yields exactly one emission.
                result
            }
        )
    }
}
