package de.norlevo.octoapp.menu.main.printer

import de.norlevo.octoapp.base.di.SharedBaseInjector
import de.norlevo.octoapp.base.usecase.GetPowerDevicesUseCase
import de.norlevo.octoapp.engine.models.power.PowerDevice
import de.norlevo.octoapp.menu.MenuItem
import de.norlevo.octoapp.menu.SimpleMenu
import kotlinx.parcelize.Parcelize

/**
 * The colour of an RGBW device: its LEDs' colours as the header and one input per channel, white
 * only where the device has a white channel.
 */
@Parcelize
class PowerDeviceColorMenu(private val uniqueDeviceId: String, private val instanceId: String, override val title: String) : SimpleMenu {
    override val id get() = "power-device-color"
    override val customHeaderViewType get() = "powerDeviceRgbw/$uniqueDeviceId"

    override suspend fun getMenuItems(): List<MenuItem> {
        val rgbw = findDevice(uniqueDeviceId, instanceId)?.first?.controlMethods?.filterIsInstance<PowerDevice.ControlMethod.RgbwColor>()?.firstOrNull()
        return (0..if (rgbw?.hasWhiteChannel == true) 3 else 2).map { SetColorComponentMenuItem(uniqueDeviceId, instanceId, it) }
    }
}

/**
 * The printer's power device [uniqueDeviceId] with its state flow; null when the printer has no
 * such device.
 */
internal suspend fun findDevice(uniqueDeviceId: String, instanceId: String) = SharedBaseInjector.get().getPowerDevicesUseCase()
    .execute(GetPowerDevicesUseCase.Params(instanceId = instanceId, power = uniqueDeviceId))
    .results.firstOrNull()?.let { result -> result.state?.let { result.device to it } }
