/*
 * Turns each event into the current RGBW color list of one macro-driven LED device. The event
 * itself is ignored: every emit rereads the device's shared status snapshot, so each emitted list
 * reflects the latest status.
 */
package de.norlevo.octoapp.engine.moonraker.api

import de.norlevo.octoapp.engine.models.event.Event
import de.norlevo.octoapp.engine.models.power.PowerDevice
import de.norlevo.octoapp.engine.moonraker.dto.MoonrakerLed
import kotlinx.coroutines.flow.FlowCollector

internal class MacroPowerDeviceColorCollector(
    private val collector: FlowCollector<List<PowerDevice.RgbwColor>?>,
    private val device: MoonrakerPowerDevicesApi.MoonrakerMacroPowerDevice
) : FlowCollector<Event> {
    override suspend fun emit(value: Event) {
        val data = device.eventHandler.status.value
        // Items that are missing or are not LEDs give null here, and so emit null.
        val colorData = (data?.items?.get(device.id) as? MoonrakerLed)?.colorData

        // A single incomplete color entry invalidates the whole list
        val colors = run {
            // For example, [[1,0,0,0],[0.5,null,0,0]] gives null, and so does an entry with fewer
            // than four channels.
            colorData?.map {
                PowerDevice.RgbwColor(
                    r = (it?.getOrNull(0) ?: return@run null),
                    g = (it.getOrNull(1) ?: return@run null),
                    b = (it.getOrNull(2) ?: return@run null),
                    w = (it.getOrNull(3) ?: return@run null)
                )
            }
        }
        collector.emit(colors)
    }
}
