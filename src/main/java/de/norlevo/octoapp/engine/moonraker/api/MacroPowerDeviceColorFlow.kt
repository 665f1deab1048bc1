/*
 * Adapts an event flow into a flow of one macro device's LED colors. It wraps each downstream
 * collector in MacroPowerDeviceColorCollector, which emits once per upstream event.
 */
package de.norlevo.octoapp.engine.moonraker.api

import de.norlevo.octoapp.engine.models.event.Event
import de.norlevo.octoapp.engine.models.power.PowerDevice
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

private class MacroPowerDeviceColorFlow(
    private val upstream: Flow<Event>,
    private val device: MoonrakerPowerDevicesApi.MoonrakerMacroPowerDevice
) : Flow<List<PowerDevice.RgbwColor>?> {
    override suspend fun collect(collector: FlowCollector<List<PowerDevice.RgbwColor>?>) {
        // Each collect call starts its own upstream collection.
        upstream.collect(MacroPowerDeviceColorCollector(collector, device))
    }
}

/**
 * Public entry point, so the flow class can stay private.
 */
internal fun Flow<Event>.colorFlowMap(device: MoonrakerPowerDevicesApi.MoonrakerMacroPowerDevice): Flow<List<PowerDevice.RgbwColor>?> =
    MacroPowerDeviceColorFlow(this, device)
