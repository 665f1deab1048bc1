/*
 * Defines the fixed set of visual styles a button can take, each supplying its colours and shape
 * as composable lambdas. The lambdas run during composition, so most styles read the current
 * OctoAppTheme values at that point instead of storing colours. Each subclass passes only the
 * slots it changes, and the rest fall back to the constructor defaults. Because the hierarchy is
 * sealed, callers can match on every style exhaustively.
 */
package de.norlevo.baseui.compose.framework.components

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.Shape
import de.norlevo.baseui.compose.theme.OctoAppTheme

/**
 * Only Secondary sets a stroke itself. Special takes one from the caller, and all other styles
 * keep it null.
 */
sealed class OctoButtonType(
    open val background: @Composable () -> Color,
    open val backgroundDisabled: @Composable () -> Color = { OctoAppTheme.colors.lightGrey },
    open val foreground: @Composable () -> Color,
    open val stroke: (@Composable () -> Color)? = null,
    open val success: @Composable () -> Color = { OctoAppTheme.colors.green },
    open val shape: @Composable () -> Shape = { MaterialTheme.shapes.small },
    open val suppressShadow: Boolean = false,
) {

    data object Primary : OctoButtonType(
        background = { OctoAppTheme.colors.accent },
        foreground = { OctoAppTheme.colors.textColoredBackground },
    )

    data object PrimaryUnselected : OctoButtonType(
        background = { Color.Transparent },
        foreground = { OctoAppTheme.colors.accent },
    )

    // Takes every slot from the caller except backgroundDisabled and success, which keep the base
    // defaults of lightGrey and green. suppressShadow has no default here. As a data class, its
    // equality compares the lambda instances, so two values built from separate lambda literals
    // are not equal.
    data class Special(
        override val background: @Composable () -> Color,
        override val foreground: @Composable () -> Color,
        override val stroke: (@Composable () -> Color)? = null,
        override val shape: @Composable () -> Shape = { MaterialTheme.shapes.small },
        override val suppressShadow: Boolean,
    ) : OctoButtonType(
        background = background,
        foreground = foreground,
        stroke = stroke,
        shape = shape,
        suppressShadow = suppressShadow,
    )

    data object Secondary : OctoButtonType(
        background = { OctoAppTheme.colors.inputBackground },
        backgroundDisabled = { OctoAppTheme.colors.veryLightGrey },
        foreground = { OctoAppTheme.colors.accent },
        stroke = { OctoAppTheme.colors.accent },
        success = { OctoAppTheme.colors.greenTranslucent },
    )

    data object Link : OctoButtonType(
        background = { Color.Transparent },
        backgroundDisabled = { Color.Transparent },
        foreground = { OctoAppTheme.colors.accent },
        success = { OctoAppTheme.colors.greenTranslucent },
    )

    data object LinkColoredBackground : OctoButtonType(
        background = { Color.Transparent },
        backgroundDisabled = { Color.Transparent },
        foreground = { OctoAppTheme.colors.textColoredBackground },
        success = { OctoAppTheme.colors.greenTranslucent },
    )

    // The colour is captured as a fixed value, so unlike the other foregrounds it does not follow
    // theme changes.
    data class LinkWithCustomColor(
        val color: Color,
    ) : OctoButtonType(
        background = { Color.Transparent },
        backgroundDisabled = { Color.Transparent },
        foreground = { color },
    )

    // Uses RectangleShape instead of the small Material shape and turns the shadow off.
    data object Surface : OctoButtonType(
        background = { OctoAppTheme.colors.accent },
        foreground = { OctoAppTheme.colors.textColoredBackground },
        success = { OctoAppTheme.colors.greenTranslucent },
        shape = { RectangleShape },
        suppressShadow = true,
    )
}
