package de.norlevo.octoapp.viewmodels

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.internal.combineInternal

/**
 * The suppression is what lets this class call combineInternal, which is internal to
 * kotlinx.coroutines.
 */
@Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
private class DevicesCombinedFlow(
    private val flowArray: Array<Flow<PowerDevicesControlsViewModelCore.State.Device>>
) : Flow<List<PowerDevicesControlsViewModelCore.State.Device>> {
    override suspend fun collect(collector: FlowCollector<List<PowerDevicesControlsViewModelCore.State.Device>>) =
        combineInternal(collector, flowArray, { arrayOfNulls<PowerDevicesControlsViewModelCore.State.Device>(flowArray.size) }) {
            emit(it.toList())
        }
}
