package de.norlevo.octoapp.viewmodels

import de.norlevo.octoapp.engine.models.power.PowerDevice

/**
 * Visible only inside this file because top-level private limits scope per file.
 */
private suspend fun turnOffDevice(powerDevice: PowerDevice) {
    powerDevice.turnOff()
}
