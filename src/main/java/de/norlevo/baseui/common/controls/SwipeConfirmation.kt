package de.norlevo.baseui.common.controls

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.LayoutDirection

/**
 * A pending confirmation: the thumb starts under [centerInWindow] (the button asking) and slides
 * towards the end of [layoutDirection]; [then] runs once it got there.
 */
data class SwipeConfirmation(
    val centerInWindow: Offset,
    @DrawableRes val icon: Int,
    @StringRes val description: Int,
    val then: () -> Unit,
    val color: Color = Color(0xFF1E6FB8),
    val layoutDirection: LayoutDirection,
)
