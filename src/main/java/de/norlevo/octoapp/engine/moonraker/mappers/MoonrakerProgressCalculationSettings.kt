/*
 * Bundles which progress and ETA methods to use and whether progress methods are averaged; the
 * defaults pick file-relative progress and three ETA sources.
 */
package de.norlevo.octoapp.engine.moonraker.mappers

data class MoonrakerProgressCalculationSettings(
    val progressMethods: List<ProgressCalcMethod> = listOf(
        ProgressCalcMethod.FileRelative,
    ),
    val averageProgressMethods: Boolean = false,
    val etaTimeMethods: List<TimeCalcMethod> = listOf(
        TimeCalcMethod.File,
        TimeCalcMethod.Filament,
        TimeCalcMethod.Slicer
    ),
) {
    companion object {
        val DEFAULT = MoonrakerProgressCalculationSettings()
    }
}
