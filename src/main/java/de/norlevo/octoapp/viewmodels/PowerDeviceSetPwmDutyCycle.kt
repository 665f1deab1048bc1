/*
 * Forwards a PWM duty cycle unchanged to the given power device.
 */
package de.norlevo.octoapp.viewmodels

import de.norlevo.octoapp.engine.models.power.PowerDevice

internal suspend fun setDevicePwmDutyCycle(powerDevice: PowerDevice, dutyCycle: Float) {
    powerDevice.setPwmDutyCycle(dutyCycle)
}
