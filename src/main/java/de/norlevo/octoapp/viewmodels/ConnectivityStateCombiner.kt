/*
 * Bundles a connectivity type, a timestamp and a printer id into nested pairs.
 */
package de.norlevo.octoapp.viewmodels

import de.norlevo.octoapp.base.data.models.PrinterConfigurationV3
import de.norlevo.octoapp.base.utils.ConnectivityHelper

import kotlin.time.Instant

internal class ConnectivityStateCombiner {

    /**
     * Infix to binds left to right, giving ((type, instant), instance.id).
     */
    operator fun invoke(
        type: ConnectivityHelper.ConnectivityType,
        instance: PrinterConfigurationV3,
        instant: Instant
    ) = type to instant to instance.id
}
