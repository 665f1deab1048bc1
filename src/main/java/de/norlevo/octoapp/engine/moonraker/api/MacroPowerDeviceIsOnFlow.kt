package de.norlevo.octoapp.engine.moonraker.api

import de.norlevo.octoapp.engine.models.event.Event
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Emits one on/off value per upstream event, read from the device's current status rather than the
 * event.
 */
private class MacroPowerDeviceIsOnFlow(
    private val upstream: Flow<Event>,
    private val device: MoonrakerPowerDevicesApi.MoonrakerMacroPowerDevice
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(MacroPowerDeviceIsOnCollector(collector, device))
    }
}
