package de.norlevo.baseui.compose.theme

// Relies entirely on the default text styles declared in OctoAppTypography
val OctoAppTypographyDefault = object : OctoAppTypography {}
