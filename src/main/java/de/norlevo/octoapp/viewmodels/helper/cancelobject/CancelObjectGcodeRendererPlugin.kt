/*
 * Draws a marker for each print object onto a gcode canvas, centered on the object's center point,
 * and skips objects with no center. Each marker is an outer filled circle of radius 8, with an
 * inner filled circle of radius 4 on top unless the object is cancelled. Cancelled objects are
 * light grey, the object whose id equals selectedId uses the accent color, and all others are
 * yellow.
 */
package de.norlevo.octoapp.viewmodels.helper.cancelobject

import de.norlevo.octoapp.base.gcode.GcodeNativeCanvas
import de.norlevo.octoapp.viewmodels.CancelObjectViewModelCore

class CancelObjectGcodeRendererPlugin(
    val objects: List<CancelObjectViewModelCore.PrintObject>
) {
    /**
     * Mutable state that render reads on each call, so set it before rendering to highlight a
     * different object; null highlights none.
     */
    var selectedId: String? = null
    private val activePaintOuter = GcodeNativeCanvas.Paint(GcodeNativeCanvas.Color.Yellow, GcodeNativeCanvas.Paint.Mode.Fill, 0.5f, 0f, 0f)
    private val activePaintInner = GcodeNativeCanvas.Paint(GcodeNativeCanvas.Color.Yellow, GcodeNativeCanvas.Paint.Mode.Fill, strokeWidth = 0.0f)
    private val cancelledPaintOuter = GcodeNativeCanvas.Paint(GcodeNativeCanvas.Color.LightGrey, GcodeNativeCanvas.Paint.Mode.Fill, 0.5f, 0f, 0f)
    private val cancelledPaintInner = GcodeNativeCanvas.Paint(GcodeNativeCanvas.Color.LightGrey, GcodeNativeCanvas.Paint.Mode.Fill, strokeWidth = 0.0f)
    private val selectedPaintOuter = GcodeNativeCanvas.Paint(GcodeNativeCanvas.Color.Accent, GcodeNativeCanvas.Paint.Mode.Fill, 0.5f, 0f, 0f)
    private val selectedPaintInner = GcodeNativeCanvas.Paint(GcodeNativeCanvas.Color.Accent, GcodeNativeCanvas.Paint.Mode.Fill, strokeWidth = 0.0f)

    fun render(canvas: GcodeNativeCanvas) {
        for (printObj in objects) {
            val (x, y) = printObj.center ?: continue
            val (outsidePaint, insidePaint) = when {
                printObj.cancelled -> cancelledPaintOuter to cancelledPaintInner
                // Cancellation is checked first, so a cancelled object stays grey even when its id
                // is the selected one.
                selectedId == printObj.objectId -> selectedPaintOuter to selectedPaintInner
                else -> activePaintOuter to activePaintInner
            }

            // draw outside
            canvas.drawArc(x = x, y = y, radius = 4f * 2f, startAngle = 0f, endAngle = 360f, paint = outsidePaint)

            // Draw inside unless the object is cancelled
            if (!printObj.cancelled) {
                canvas.drawArc(x = x, y = y, radius = 4f, startAngle = 0f, endAngle = 360f, paint = insidePaint)
            }
        }
    }
}
