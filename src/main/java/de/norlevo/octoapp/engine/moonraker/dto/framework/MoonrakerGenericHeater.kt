/*
 * Adds optional target and power readings on top of the temperature-sensor contract.
 */
package de.norlevo.octoapp.engine.moonraker.dto.framework

interface MoonrakerGenericHeater : MoonrakerGenericTemperatureSensor {
    val target: Float?
    val power: Float?
}
