/*
 * Actual, target and offset temperature of one component, each may be null.
 */
package de.norlevo.octoapp.engine.models.printer

data class ComponentTemperature(
    val actual: Float? = null,
    val target: Float? = null,
    val offset: Float? = null,
)
