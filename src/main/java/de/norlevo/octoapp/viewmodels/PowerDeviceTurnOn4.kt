package de.norlevo.octoapp.viewmodels

import de.norlevo.octoapp.engine.models.power.PowerDevice

/**
 * Suspend function, so callers must run it inside a coroutine or suspend function.
 */
private suspend fun turnOnDevice(powerDevice: PowerDevice) {
    powerDevice.turnOn()
}
