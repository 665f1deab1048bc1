/*
 * Defines the app's text styles as composable getters, so each style is built anew on every read
 * and takes its colour from OctoAppTheme.colors at that moment.
 */
package de.norlevo.baseui.compose.theme

import androidx.compose.runtime.Composable
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * The app's text styles, coloured from the current theme.
 */
interface OctoAppTypography {
    val base: TextStyle @Composable get() = TextStyle(fontSize = 15.sp, color = OctoAppTheme.colors.normalText)
    val body: TextStyle @Composable get() = TextStyle(fontSize = 16.sp, color = OctoAppTheme.colors.normalText)
    val label: TextStyle @Composable get() = TextStyle(fontSize = 14.sp, color = OctoAppTheme.colors.normalText)
    /**
     * labelSmall is the only style here in lightText, for text that should stand back from the
     * normal text.
     */
    val labelSmall: TextStyle @Composable get() = TextStyle(fontSize = 12.sp, color = OctoAppTheme.colors.lightText)
    val data: TextStyle @Composable get() = TextStyle(fontSize = 14.sp, fontFamily = FontFamily.Monospace, color = OctoAppTheme.colors.normalText)
    /**
     * buttonSmall sets no colour, so its colour stays unspecified and comes from wherever the
     * style is used.
     */
    val buttonSmall: TextStyle @Composable get() = TextStyle(fontSize = 14.sp, fontWeight = FontWeight.Medium)
    /**
     * The heading styles from here down all use darkText and grow from 16 to 26 sp.
     */
    val subtitle: TextStyle @Composable get() = TextStyle(fontSize = 16.sp, fontWeight = FontWeight.Medium, color = OctoAppTheme.colors.darkText)
    val title: TextStyle @Composable get() = TextStyle(fontSize = 20.sp, fontWeight = FontWeight.Bold, color = OctoAppTheme.colors.darkText)
    val titleBig: TextStyle @Composable get() = TextStyle(fontSize = 26.sp, fontWeight = FontWeight.Bold, color = OctoAppTheme.colors.darkText)
}
