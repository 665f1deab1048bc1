/*
 * Lists the ways print time can be calculated.
 */
package de.norlevo.octoapp.engine.moonraker.mappers

enum class TimeCalcMethod {
    File,
    Filament,
    Slicer,
}
