/*
 * Pairs a printer configuration with its banner-label flag as Pair(instance, showLabelInBanner).
 */
package de.norlevo.octoapp.viewmodels

import de.norlevo.octoapp.base.data.models.PrinterConfigurationV3

internal class ConnectionStateCombiner {

    operator fun invoke(
        instance: PrinterConfigurationV3,
        showLabelInBanner: Boolean
    ) = instance to showLabelInBanner
}
