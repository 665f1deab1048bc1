/*
 * Defines the palette as an interface of composable getters with defaults. Values that depend on
 * the theme are picked at each read from isSystemInDarkTheme, so they follow the current system
 * setting. Some members read others: primaryButtonBackground uses accent, the snackbar colours use
 * green and red, and activeColorScheme falls back to accent. Overriding a base colour therefore
 * changes these as well.
 */
package de.norlevo.baseui.compose.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import de.norlevo.baseui.compose.framework.helpers.rememberPrinterConfig
import de.norlevo.baseui.ext.toCompose
import de.norlevo.octoapp.base.data.models.getColors

/**
 * The app's colours. Every member has a default (light or dark after the system setting), so an
 * implementation overrides only what it changes.
 */
interface OctoAppColors {
    /**
     * This is also the fallback for activeColorScheme when the printer config or its colours are
     * missing.
     */
    val accent: Color @Composable get() = Color(0xFF1E6FB8)
    /** The active printer's primary colour in the shade for the theme in use. */
    val activeColorScheme: Color @Composable get() = rememberPrinterConfig(null).value?.getColors()?.primary
        ?.let { if (isSystemInDarkTheme()) it.dark else it.light }?.toCompose() ?: accent
    val darkText: Color @Composable get() = if (isSystemInDarkTheme()) Color(0xFFF2F2F2) else Color(0xFF1B1B1F)
    val normalText: Color @Composable get() = if (isSystemInDarkTheme()) Color(0xFFD0D0D4) else Color(0xFF3A3A40)
    val lightText: Color @Composable get() = if (isSystemInDarkTheme()) Color(0xFFA0A0A8) else Color(0xFF75757D)
    val textColoredBackground: Color @Composable get() = Color.White
    val white: Color @Composable get() = Color.White
    val whiteTranslucent3: Color @Composable get() = Color(0x4DFFFFFF)
    val green: Color @Composable get() = Color(0xFF2E9E5B)
    /**
     * This is green's RGB at alpha 0x4D, about 30 %, so it must change along with green.
     */
    val greenTranslucent: Color @Composable get() = Color(0x4D2E9E5B)
    val red: Color @Composable get() = Color(0xFFD0403A)
    val orange: Color @Composable get() = Color(0xFFE8871E)
    val lightGrey: Color @Composable get() = Color(0xFFBDBDC2)
    val veryLightGrey: Color @Composable get() = if (isSystemInDarkTheme()) Color(0xFF303036) else Color(0xFFE6E7EA)
    val windowBackground: Color @Composable get() = if (isSystemInDarkTheme()) Color(0xFF121215) else Color(0xFFF4F6F8)
    val inputBackground: Color @Composable get() = if (isSystemInDarkTheme()) Color(0xFF222227) else Color(0xFFFFFFFF)
    val inputBackgroundAlternative: Color @Composable get() = if (isSystemInDarkTheme()) Color(0xFF2A2A30) else Color(0xFFECEEF1)
    val primaryButtonBackground: Color @Composable get() = accent
    /**
     * This is orange's RGB at alpha 0x33, about 20 %.
     */
    val menuStyleSupportBackground: Color @Composable get() = Color(0x33E8871E)
    val snackbarPositive: Color @Composable get() = green
    val snackbarNeutral: Color @Composable get() = Color(0xFF505058)
    val snackbarNegative: Color @Composable get() = red
}
