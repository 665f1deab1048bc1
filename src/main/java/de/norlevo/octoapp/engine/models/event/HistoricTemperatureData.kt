package de.norlevo.octoapp.engine.models.event

import de.norlevo.octoapp.engine.models.printer.ComponentTemperature

/**
 * One temperature sample of all components, time in epoch milliseconds.
 */
data class HistoricTemperatureData(
    val time: Long,
    val components: Map<String, ComponentTemperature> = emptyMap(),
)
