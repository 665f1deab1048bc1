/*
 * Adds extension properties on a nullable `SystemInfo.Interface`, so callers can pass an unknown
 * interface as null. For null, `label` returns "Server" and every predicate returns false.
 * `@file:JvmName` fixes the generated Java class name.
 */
@file:JvmName("SystemInfoKt")

package de.norlevo.octoapp.engine.models.system

/**
 * The `when` is exhaustive over the enum plus null, so adding an Interface constant will not
 * compile until a label is added here.
 */
val SystemInfo.Interface?.label
    get() = when (this) {
        null -> "Server"
        SystemInfo.Interface.OctoPrint -> "OctoPrint"
        SystemInfo.Interface.Bambu -> "Bambu"
        SystemInfo.Interface.Centauri -> "Centauri"
        SystemInfo.Interface.Centauri2 -> "Centauri 2"
        SystemInfo.Interface.MoonrakerFluidd -> "Fluidd"
        SystemInfo.Interface.MoonrakerMainsail -> "Mainsail"
        SystemInfo.Interface.MoonrakerMixed -> "Moonraker"
    }

/**
 * True for all three Moonraker variants, including MoonrakerMixed from the `Moonraker()` preset.
 */
val SystemInfo.Interface?.isMoonraker
    get() = this == SystemInfo.Interface.MoonrakerFluidd
            || this == SystemInfo.Interface.MoonrakerMainsail
            || this == SystemInfo.Interface.MoonrakerMixed

val SystemInfo.Interface?.isOctoPrint
    get() = this == SystemInfo.Interface.OctoPrint

val SystemInfo.Interface?.isBambu
    get() = this == SystemInfo.Interface.Bambu

/**
 * Matches Centauri only, so Centauri2 yields false.
 */
val SystemInfo.Interface?.isCentauri
    get() = this == SystemInfo.Interface.Centauri
