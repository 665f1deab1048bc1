/*
 * Emits a copy of base whose state is the given one-off state, leaving every other field of base
 * unchanged.
 */
package de.norlevo.octoapp.viewmodels

import kotlinx.coroutines.flow.FlowCollector

suspend fun emitOneOffDeviceState(collector: FlowCollector<PowerDevicesControlsViewModelCore.State.Device>, base: PowerDevicesControlsViewModelCore.State.Device, stateBase: PowerDevicesControlsViewModelCore.State.Device.DeviceState.OneOff) {
    collector.emit(base.copy(state = stateBase))
}
