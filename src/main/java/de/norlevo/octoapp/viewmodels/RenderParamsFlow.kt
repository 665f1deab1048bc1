package de.norlevo.octoapp.viewmodels

import de.norlevo.octoapp.base.data.models.PrinterConfigurationV3
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

// Maps each printer configuration to the parameters needed to render the print bed
class RenderParamsFlow(private val flow: Flow<PrinterConfigurationV3?>) : Flow<CancelObjectViewModelCore.RenderParams> {
    override suspend fun collect(collector: FlowCollector<CancelObjectViewModelCore.RenderParams>) {
        // Every upstream value, including null, yields exactly one RenderParams, so downstream
        // sees one emission per configuration.
        return flow.collect(RenderParamsCollector(collector))
    }
}
