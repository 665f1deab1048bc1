/*
 * Wraps another OctoAppTypography so its label, labelSmall, base and data styles are returned in
 * white, while all other members are delegated unchanged.
 */
package de.norlevo.baseui.compose.controls.webcam

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import de.norlevo.baseui.compose.theme.OctoAppTypography

class InvertedOctoAppTypography(
    base: OctoAppTypography
) : OctoAppTypography by base {

    /**
     * Needed because the `by` delegate cannot be referenced inside the getters, and the
     * constructor parameter is not visible there.
     */
    private val wrapped: OctoAppTypography = base

    override val label: TextStyle
        /**
         * Copied on each composable read, so only the color changes and every other field follows
         * the wrapped style.
         */
        @Composable get() = wrapped.label.copy(
            color = Color.White
        )

    override val labelSmall: TextStyle
        @Composable get() = wrapped.labelSmall.copy(
            color = Color.White
        )

    override val base: TextStyle
        @Composable
        get() = wrapped.base.copy(
            color = Color.White
        )

    override val data: TextStyle
        @Composable
        get() = wrapped.data.copy(
            color = Color.White
        )

}
