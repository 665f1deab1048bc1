/*
 * Maps each upstream value onto a copy of the base device whose Rgbw state takes that value as its
 * channel list.
 */
package de.norlevo.octoapp.viewmodels

import kotlinx.coroutines.flow.FlowCollector

class RgbwDeviceCollector<T>(
    private val downstream: FlowCollector<PowerDevicesControlsViewModelCore.State.Device>,
    private val base: PowerDevicesControlsViewModelCore.State.Device,
    private val stateBase: PowerDevicesControlsViewModelCore.State.Device.DeviceState.Rgbw
) : FlowCollector<T> {
    /**
     * Only the List type is checked at runtime; element types are erased, so a list holding
     * non-Int values is not rejected here.
     */
    override suspend fun emit(value: T) {
        downstream.emit(
            base.copy(
                state = stateBase.copy(
                    channels = value as List<Int>
                )
            )
        )
    }
}
