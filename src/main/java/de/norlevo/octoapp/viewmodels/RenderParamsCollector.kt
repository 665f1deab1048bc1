/*
 * Turns each printer configuration into the parameters for drawing the print bed. These are the
 * configuration's print bed and, from the active profile, the bed's width and depth and whether
 * its origin is at the centre. RenderParamsFlow hands its upstream to this collector, which
 * forwards exactly one value per configuration.
 */
package de.norlevo.octoapp.viewmodels

import de.norlevo.octoapp.base.data.models.PrinterConfigurationV3
import de.norlevo.octoapp.engine.models.printer.PrinterProfile
import de.norlevo.octoapp.viewmodels.ext.printBed
import kotlinx.coroutines.flow.FlowCollector

class RenderParamsCollector(private val downstream: FlowCollector<CancelObjectViewModelCore.RenderParams>) : FlowCollector<PrinterConfigurationV3?> {
    override suspend fun emit(value: PrinterConfigurationV3?) {
        // A null configuration or one with no active profile emits RenderParams.empty instead of
        // skipping, so renderers always get a value.
        return downstream.emit(
            value = value?.activeProfile?.let { printer ->
                CancelObjectViewModelCore.RenderParams(
                    printBed = value.printBed,
                    printBedDepth = printer.volume.depth,
                    printBedWidth = printer.volume.width,
                    centerOrigin = printer.volume.origin == PrinterProfile.Origin.Center
                )
            } ?: CancelObjectViewModelCore.RenderParams.empty
        )
    }
}
