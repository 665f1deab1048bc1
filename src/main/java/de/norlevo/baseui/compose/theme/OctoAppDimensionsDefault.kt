package de.norlevo.baseui.compose.theme

// Relies entirely on the default dimensions declared in OctoAppDimensions
val OctoAppDimensionsDefault = object : OctoAppDimensions {}
