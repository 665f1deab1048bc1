package de.norlevo.baseui.compose.theme

// Relies entirely on the default colors declared in OctoAppColors
val OctoAppColorsDefault = object : OctoAppColors {}
