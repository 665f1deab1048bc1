/*
 * Supplies the arrow and home icons for move-control row content.
 */
package de.norlevo.baseui.compose.controls.movetool

import androidx.compose.ui.graphics.painter.Painter

internal interface ControlsRowScope {
    val arrowIcon: Painter
    val homeIcon: Painter
}
