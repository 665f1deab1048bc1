package de.norlevo.octoapp.engine.moonraker.api

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

/**
 * Suspends until manualState completes, forwarding each of its values unchanged.
 */
private suspend fun FlowCollector<Boolean?>.emitManualState(device: MoonrakerPowerDevicesApi.MoonrakerApiPowerDevice) = emitAll(device.manualState)
