package de.norlevo.octoapp.viewmodels

import de.norlevo.octoapp.engine.models.power.PowerDevice

/**
 * Suspends for the whole device call; invoke only from coroutine context.
 */
private suspend fun turnOffDevice(powerDevice: PowerDevice) {
    powerDevice.turnOff()
}
