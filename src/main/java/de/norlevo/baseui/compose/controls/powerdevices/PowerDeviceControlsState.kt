/*
 * Gives power device controls read access to the device list and one suspending command per kind
 * of change, each aimed at a single device, so callers await the change inside a coroutine.
 */
package de.norlevo.baseui.compose.controls.powerdevices

import de.norlevo.octoapp.viewmodels.PowerDevicesControlsViewModelCore

/**
 * The devices the power device controls show, and their actions.
 */
interface PowerDeviceControlsState {
    val devices: List<PowerDevicesControlsViewModelCore.State.Device>
    suspend fun turnOn(device: PowerDevicesControlsViewModelCore.State.Device)
    suspend fun turnOff(device: PowerDevicesControlsViewModelCore.State.Device)
    suspend fun toggle(device: PowerDevicesControlsViewModelCore.State.Device)
    suspend fun setValue(device: PowerDevicesControlsViewModelCore.State.Device, value: Float)
}
