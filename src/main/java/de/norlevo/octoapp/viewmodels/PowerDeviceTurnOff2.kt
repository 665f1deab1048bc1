package de.norlevo.octoapp.viewmodels

import de.norlevo.octoapp.engine.models.power.PowerDevice

/**
 * Private at file level, so other turnOffDevice copies here don't conflict.
 */
private suspend fun turnOffDevice(powerDevice: PowerDevice) {
    powerDevice.turnOff()
}
