package de.norlevo.octoapp.viewmodels

import de.norlevo.octoapp.engine.models.power.PowerDevice

/**
 * Suspending, so it is callable only from coroutines.
 */
internal suspend fun toggleDevice(powerDevice: PowerDevice) {
    powerDevice.toggle()
}
