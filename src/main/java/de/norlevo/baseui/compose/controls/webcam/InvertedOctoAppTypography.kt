package de.norlevo.baseui.compose.controls.webcam

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import de.norlevo.baseui.compose.theme.OctoAppTypography

/**
 * Only label, labelSmall, base and data are overridden to white text; every other
 * OctoAppTypography member is forwarded unchanged to base.
 */
class InvertedOctoAppTypography(
    base: OctoAppTypography
) : OctoAppTypography by base {

    /**
     * Each read builds a fresh copy.
     */
    override val label: TextStyle
        @Composable get() = super.label.copy(
            color = Color.White
        )

    override val labelSmall: TextStyle
        @Composable get() = super.labelSmall.copy(
            color = Color.White
        )

    override val base: TextStyle
        @Composable
        get() = super.base.copy(
            color = Color.White
        )

    override val data: TextStyle
        @Composable
        get() = super.data.copy(
            color = Color.White
        )

}
