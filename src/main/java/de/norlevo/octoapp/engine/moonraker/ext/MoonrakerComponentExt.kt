package de.norlevo.octoapp.engine.moonraker.ext

/**
 * Turns a Klipper object or macro name into a label: the part after the keyword, split at
 * underscores, each word capitalised. "heater_generic chamber_heater" gives "Chamber Heater",
 * "gcode_macro PRINT_START" gives "Print Start".
 */
fun String.convertToMoonrakerComponentLabel() = split(" ").last()
    .split("_")
    .filter { it.isNotEmpty() }
    .joinToString(" ") { word -> word.lowercase().replaceFirstChar { it.uppercase() } }

/**
 * Klipper hides objects whose name starts with an underscore, e.g. "output_pin _internal".
 */
fun String.filterAsMoonrakerComponent() = !split(" ").last().startsWith("_")
