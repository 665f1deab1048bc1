/*
 * Common shape for fan readings: optional rotation rate and speed values.
 */
package de.norlevo.octoapp.engine.moonraker.dto.framework

interface MoonrakerGenericFan {
    val rpm: Float?
    val speed: Float?
}
