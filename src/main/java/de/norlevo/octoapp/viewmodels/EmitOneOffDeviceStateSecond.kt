package de.norlevo.octoapp.viewmodels

import kotlinx.coroutines.flow.FlowCollector

suspend fun emitOneOffDeviceStateSecond(collector: FlowCollector<PowerDevicesControlsViewModelCore.State.Device>, base: PowerDevicesControlsViewModelCore.State.Device, stateBase: PowerDevicesControlsViewModelCore.State.Device.DeviceState.OneOff) {
    // Same effect as emitOneOffDeviceState: only the state differs from base.
    collector.emit(base.copy(state = stateBase))
}
