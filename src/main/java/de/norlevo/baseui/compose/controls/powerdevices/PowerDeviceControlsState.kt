package de.norlevo.baseui.compose.controls.powerdevices

import de.norlevo.octoapp.viewmodels.PowerDevicesControlsViewModelCore

/**
 * Read-only view of the devices the power device controls show.
 */
interface PowerDeviceControlsState {
    val devices: List<PowerDevicesControlsViewModelCore.State.Device>
}
