/*
 * Wraps four float channels into one RGBW color and sends it to a power device.
 */
package de.norlevo.octoapp.viewmodels

import de.norlevo.octoapp.engine.models.power.PowerDevice

internal suspend fun setDeviceColor(
    powerDevice: PowerDevice,
    red: Float,
    green: Float,
    blue: Float,
    white: Float
) {
    val color = PowerDevice.RgbwColor(red, green, blue, white)
    powerDevice.setColor(color)
}
