package de.norlevo.baseui.compose.theme

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Margins and corner radii. The name tells the step: margin01 lies between margin0 and margin1,
 * margin12 between margin1 and margin2, and so on.
 */
interface OctoAppDimensions {
    val margin0: Dp get() = 4.dp
    val margin01: Dp get() = 6.dp
    val margin1: Dp get() = 8.dp
    val margin12: Dp get() = 12.dp
    val margin2: Dp get() = 16.dp
    val margin23: Dp get() = 20.dp
    val margin3: Dp get() = 24.dp
    val margin5: Dp get() = 40.dp
    val margin6: Dp get() = 48.dp
    val cornerRadius: Dp get() = 12.dp
    val cornerRadiusSmall: Dp get() = 6.dp
}
