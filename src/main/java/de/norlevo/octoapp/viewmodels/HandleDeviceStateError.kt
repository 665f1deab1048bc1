/*
 * Logs a failed state lookup under the PowerDevicesControlsViewModelCore tag, naming the device by
 * its display name. It then emits base, so collectors still receive the device after the error.
 */
package de.norlevo.octoapp.viewmodels

import de.norlevo.octoapp.engine.models.power.PowerDevice

import io.github.aakira.napier.Napier

import kotlinx.coroutines.flow.FlowCollector

// On failure the device is emitted with its base state
suspend fun handleDeviceStateError(collector: FlowCollector<PowerDevicesControlsViewModelCore.State.Device>, powerDevice: PowerDevice, base: PowerDevicesControlsViewModelCore.State.Device, e: Throwable) {
    Napier.e(tag = "PowerDevicesControlsViewModelCore", message = "Failed to get device state: ${powerDevice.displayName}")
    collector.emit(base)
}
