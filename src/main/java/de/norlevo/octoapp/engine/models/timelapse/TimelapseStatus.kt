/*
 * Pairs the timelapse configuration with its files, which are empty by default.
 */
package de.norlevo.octoapp.engine.models.timelapse

data class TimelapseStatus(
    val config: TimelapseConfig,
    val files: List<TimelapseFile> = emptyList(),
)
