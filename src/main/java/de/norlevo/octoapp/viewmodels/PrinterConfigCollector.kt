/*
 * Casts each upstream value to PrinterConfigurationV3 and forwards it; a value of any other type
 * throws ClassCastException at emit.
 */
package de.norlevo.octoapp.viewmodels

import de.norlevo.octoapp.base.data.models.PrinterConfigurationV3
import kotlinx.coroutines.flow.FlowCollector

internal class PrinterConfigCollector<T>(
    private val downstream: FlowCollector<PrinterConfigurationV3>,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        downstream.emit(value as PrinterConfigurationV3)
    }
}
