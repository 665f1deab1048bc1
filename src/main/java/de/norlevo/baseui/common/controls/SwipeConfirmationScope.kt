package de.norlevo.baseui.common.controls

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.LayoutDirection

/**
 * Lets the bottom bar's buttons ask for a swipe before their action runs.
 */
interface SwipeConfirmationScope {
    val dragEventManager: DragEventManager

    fun confirm(
        centerInWindow: Offset,
        @DrawableRes icon: Int,
        @StringRes description: Int,
        layoutDirection: LayoutDirection,
        color: Color,
        then: () -> Unit,
    )
}
