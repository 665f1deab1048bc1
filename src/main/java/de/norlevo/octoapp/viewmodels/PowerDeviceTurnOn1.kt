package de.norlevo.octoapp.viewmodels

import de.norlevo.octoapp.engine.models.power.PowerDevice

/**
 * File-private, so the same name in other files of this package never clashes.
 */
private suspend fun turnOnDevice(powerDevice: PowerDevice) {
    powerDevice.turnOn()
}
