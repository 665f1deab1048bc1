/*
 * Minimal contract for anything that reports a temperature, which may be absent.
 */
package de.norlevo.octoapp.engine.moonraker.dto.framework

interface MoonrakerGenericTemperatureSensor {
    val temperature: Float?
}
