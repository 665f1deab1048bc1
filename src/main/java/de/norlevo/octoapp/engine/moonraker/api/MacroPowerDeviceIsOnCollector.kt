/*
 * Maps each event to whether one macro device is on. It reads the device's shared status instead
 * of the event, and emits once per event.
 */
package de.norlevo.octoapp.engine.moonraker.api

import de.norlevo.octoapp.engine.models.event.Event
import de.norlevo.octoapp.engine.moonraker.dto.MoonrakerLed
import de.norlevo.octoapp.engine.moonraker.dto.MoonrakerOutputPin
import kotlinx.coroutines.flow.FlowCollector

internal class MacroPowerDeviceIsOnCollector(
    private val collector: FlowCollector<Boolean>,
    private val device: MoonrakerPowerDevicesApi.MoonrakerMacroPowerDevice
) : FlowCollector<Event> {
    override suspend fun emit(value: Event) {
        val data = device.eventHandler.status.value
        // LEDs count as on if any channel of any color entry is above zero
        val level = when (val device = data?.items?.get(device.id)) {
            is MoonrakerOutputPin -> device.value ?: 0f
            is MoonrakerLed -> device.colorData?.mapNotNull { it?.map { it ?: 0f }?.sum() }?.sum() ?: 0f
            else -> 0f
        }

        // For example, a pin at 0.3 emits true, while an LED with [[0,0,0,0]], a missing item or
        // another item type emits false.
        collector.emit(level > 0)
    }
}
