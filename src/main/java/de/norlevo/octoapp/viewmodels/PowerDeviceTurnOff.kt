package de.norlevo.octoapp.viewmodels

import de.norlevo.octoapp.engine.models.power.PowerDevice

/**
 * The power devices' turn-off action, for every kind of device.
 */
internal suspend fun turnOffDevice(powerDevice: PowerDevice) {
    powerDevice.turnOff()
}
