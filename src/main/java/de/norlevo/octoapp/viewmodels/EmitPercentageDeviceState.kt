/*
 * Emits a copy of base whose state is the given percentage state, leaving every other field of
 * base unchanged.
 */
package de.norlevo.octoapp.viewmodels

import kotlinx.coroutines.flow.FlowCollector

suspend fun emitPercentageDeviceState(collector: FlowCollector<PowerDevicesControlsViewModelCore.State.Device>, base: PowerDevicesControlsViewModelCore.State.Device, stateBase: PowerDevicesControlsViewModelCore.State.Device.DeviceState.Percentage) {
    collector.emit(base.copy(state = stateBase))
}
