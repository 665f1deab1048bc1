package de.norlevo.octoapp.engine.moonraker.api

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

/**
 * Suspends until manualState completes, forwarding each of its values unchanged.
 */
private suspend fun FlowCollector<Boolean?>.emitManualState(device: MoonrakerPowerDevicesApi.MoonrakerApiPowerDevice) = emitAll(device.manualState)

/**
 * For each poll, follows the state the device's requests stored.
 */
internal fun isOnFlowFlatMapLatest(device: MoonrakerPowerDevicesApi.MoonrakerApiPowerDevice): suspend FlowCollector<Boolean?>.(Unit) -> Unit = {
    emitManualState(device)
}
