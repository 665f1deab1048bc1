package de.norlevo.octoapp.viewmodels

import de.norlevo.octoapp.engine.models.power.PowerDevice

/**
 * File-private and suspending, so it is callable only from coroutines in this file.
 */
private suspend fun toggleDevice(powerDevice: PowerDevice) {
    powerDevice.toggle()
}
