/*
 * Builds per-device flows over the event stream. isOnFlowMap wraps each collector in
 * MacroPowerDeviceIsOnCollector, while pwmDutyCycleFlowMap uses the library map operator. Both
 * ignore the event contents and reread the device's status snapshot on each event.
 */
package de.norlevo.octoapp.engine.moonraker.api

import de.norlevo.octoapp.engine.models.event.Event
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.map
import de.norlevo.octoapp.engine.moonraker.dto.MoonrakerLed
import de.norlevo.octoapp.engine.moonraker.dto.MoonrakerOutputPin

private class MacroPowerDeviceIsOnFlow(
    private val upstream: Flow<Event>,
    private val device: MoonrakerPowerDevicesApi.MoonrakerMacroPowerDevice
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(MacroPowerDeviceIsOnCollector(collector, device))
    }
}

internal fun Flow<Event>.isOnFlowMap(device: MoonrakerPowerDevicesApi.MoonrakerMacroPowerDevice): Flow<Boolean> =
    MacroPowerDeviceIsOnFlow(this, device)

/**
 * The duty cycle from 0 to 1: a pin's value, or an LED's brightest channel.
 */
internal fun Flow<Event>.pwmDutyCycleFlowMap(device: MoonrakerPowerDevicesApi.MoonrakerMacroPowerDevice): Flow<Float?> = map {
    // Unlike the on check, this looks only at the first color entry and skips nulls. For example,
    // [[0.2,null,0.7,0],[1,1,1,1]] gives 0.7, while a pin with no value, an empty list or another
    // item type gives null.
    when (val item = device.eventHandler.status.value?.items?.get(device.id)) {
        is MoonrakerOutputPin -> item.value
        is MoonrakerLed -> item.colorData?.firstOrNull()?.filterNotNull()?.maxOrNull()
        else -> null
    }
}
