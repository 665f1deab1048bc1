package de.norlevo.octoapp.viewmodels

import de.norlevo.octoapp.engine.models.power.PowerDevice

/**
 * Same name as other wrappers here; file-private scope keeps them separate.
 */
private suspend fun turnOnDevice(powerDevice: PowerDevice) {
    powerDevice.turnOn()
}
