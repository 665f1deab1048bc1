/*
 * Builds progress calculation settings from the stored Mainsail or Fluidd database, choosing the
 * source by the preferred interface and logging the result. Each database's strings go through its
 * own parsers, unknown strings are dropped, and an empty result falls back to defaults.
 */
@file:JvmName("MoonrakerProgressCalculationSettingsMapperKt")

package de.norlevo.octoapp.engine.moonraker.mappers

import de.norlevo.octoapp.engine.models.system.SystemInfo
import de.norlevo.octoapp.engine.moonraker.dto.MoonrakerFluiddDatabase
import de.norlevo.octoapp.engine.moonraker.dto.MoonrakerMainsailDatabase

import io.github.aakira.napier.Napier

fun resolveProgressCalculationSettings(
    mainsailDatabase: MoonrakerMainsailDatabase?,
    fluiddDatabase: MoonrakerFluiddDatabase?,
    preferredInterface: SystemInfo.Interface,
): MoonrakerProgressCalculationSettings {
    val settings = when {
        preferredInterface == SystemInfo.Interface.MoonrakerFluidd -> resolveFluiddSettings(fluiddDatabase)
        // Mixed interfaces use Fluidd only when its database exists; otherwise, and for any other
        // interface, Mainsail settings apply, even if that database is null.
        preferredInterface == SystemInfo.Interface.MoonrakerMixed && fluiddDatabase != null -> resolveFluiddSettings(fluiddDatabase)
        else -> resolveMainsailSettings(mainsailDatabase)
    }

    Napier.i("Using settings: $settings", tag = "MoonrakerProgressCalculationSettings")
    return settings
}

private fun resolveMainsailSettings(db: MoonrakerMainsailDatabase?): MoonrakerProgressCalculationSettings {
    val general = db?.general
    // Mainsail stores a single progress method but a list of ETA sources; without a stored list
    // all three sources are used.
    val etaTime = general?.calcEtaTime ?: listOf("file", "filament", "slicer")

    return MoonrakerProgressCalculationSettings(
        progressMethods = listOf(parseMainsailProgressMethod(general?.calcPrintProgress) ?: ProgressCalcMethod.FileRelative),
        etaTimeMethods = etaTime.mapNotNull { parseMainsailTimeMethod(it) }.ifEmpty {
            listOf(TimeCalcMethod.File, TimeCalcMethod.Filament, TimeCalcMethod.Slicer)
        }
    )
}

private fun resolveFluiddSettings(db: MoonrakerFluiddDatabase?): MoonrakerProgressCalculationSettings {
    val prog = db?.uiSettings?.general?.printProgressCalculation ?: listOf("file")
    val time = db?.uiSettings?.general?.printEtaCalculation ?: listOf("file")

    // Fluidd settings always average progress methods; e.g. ["file", "slicer"] becomes
    // FileRelative and Slicer.
    return MoonrakerProgressCalculationSettings(
        progressMethods = prog.mapNotNull { parseFluiddProgressMethod(it) }.ifEmpty { listOf(ProgressCalcMethod.FileRelative) },
        etaTimeMethods = time.mapNotNull { parseFluiddTimeMethod(it) }.ifEmpty { listOf(TimeCalcMethod.File) },
        averageProgressMethods = true
    )
}

private fun parseMainsailProgressMethod(value: String?) = when (value) {
    "slicer" -> ProgressCalcMethod.Slicer
    "filament" -> ProgressCalcMethod.Filament
    "file-absolute" -> ProgressCalcMethod.FileAbsolute
    "file-relative" -> ProgressCalcMethod.FileRelative
    else -> null
}

private fun parseMainsailTimeMethod(value: String) = when (value) {
    "slicer" -> TimeCalcMethod.Slicer
    "filament" -> TimeCalcMethod.Filament
    "file" -> TimeCalcMethod.File
    else -> null
}

/**
 * Fluidd's "file" maps to the relative file method, like Mainsail's "file-relative".
 */
private fun parseFluiddProgressMethod(value: String) = when (value) {
    "slicer" -> ProgressCalcMethod.Slicer
    "filament" -> ProgressCalcMethod.Filament
    "file" -> ProgressCalcMethod.FileRelative
    "fileAbsolute" -> ProgressCalcMethod.FileAbsolute
    else -> null
}

/**
 * Only file and slicer are recognised for Fluidd ETA; "filament" is dropped here.
 */
private fun parseFluiddTimeMethod(value: String) = when (value) {
    "file" -> TimeCalcMethod.File
    "slicer" -> TimeCalcMethod.Slicer
    else -> null
}
