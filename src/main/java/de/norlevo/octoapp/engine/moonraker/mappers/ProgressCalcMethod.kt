/*
 * Lists the ways print progress can be calculated.
 */
package de.norlevo.octoapp.engine.moonraker.mappers

enum class ProgressCalcMethod {
    FileRelative,
    FileAbsolute,
    Slicer,
    Filament,
}
