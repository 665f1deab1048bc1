/*
 * Packages a placement step as a function value. When run in a placement scope, it passes the
 * stored measurables and their placeables to the measurer, which positions them.
 */
package de.norlevo.baseui.compose.screens.filelist

import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.Placeable
import androidx.constraintlayout.compose.Measurer2

private class PasteStateConstraintLayoutPlacement(
    private val measurer: Measurer2,
    private val measurables: List<Measurable>,
    private val placeableMap: Map<Measurable, Placeable?>,
) : (Placeable.PlacementScope) -> Unit {
    override fun invoke(scope: Placeable.PlacementScope) = measurer.performLayout(scope, measurables, placeableMap)
}
