/*
 * Mutable state for notify-status mapping: maxima start at 0, progress defaults to FileRelative
 * alone, and ETA methods default to File, Filament and Slicer.
 */
package de.norlevo.octoapp.engine.moonraker.mappers

data class MoonrakerNotifyStatusMapperContext(
    var maxFlow: Float = 0f,
    var maxSpeed: Float = 0f,
    var progressMethods: List<ProgressCalcMethod> = listOf(ProgressCalcMethod.FileRelative),
    var averageProgressMethods: Boolean = false,
    var etaTimeMethods: List<TimeCalcMethod> = listOf(TimeCalcMethod.File, TimeCalcMethod.Filament, TimeCalcMethod.Slicer),
    var progressMapCounter: Int = 0,
)
