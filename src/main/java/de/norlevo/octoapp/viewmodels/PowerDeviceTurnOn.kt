package de.norlevo.octoapp.viewmodels

import de.norlevo.octoapp.engine.models.power.PowerDevice

/**
 * The power devices' turn-on action, for every kind of device.
 */
internal suspend fun turnOnDevice(powerDevice: PowerDevice) {
    powerDevice.turnOn()
}
