/*
 * Draws the snapshot plan for a single layer onto a gcode canvas: the initial position as a red
 * stroked circle of radius 10, the return position as a green filled circle of radius 8, and each
 * step as an accent circle of radius 10 with a radius 5 circle on top. The private drawCircle
 * helpers accept nullable positions and coordinates, and they skip any point that lacks an x or y.
 */
package de.norlevo.octoapp.viewmodels.helper.octolapse

import de.norlevo.octoapp.base.gcode.GcodeNativeCanvas
import de.norlevo.octoapp.engine.octoprint.dto.plugins.octolapse.OctolapseSnapshotPlanPreview

/**
 * As a data class, equals and hashCode use only snapshotPlanPreview, so two instances with
 * different layer values compare equal.
 */
data class OctolapseGcodeRenderPlugin(
    val snapshotPlanPreview: OctolapseSnapshotPlanPreview,
) {
    private val initialPaint = GcodeNativeCanvas.Paint(GcodeNativeCanvas.Color.Red, GcodeNativeCanvas.Paint.Mode.Stroke, 0.5f, 0f, 2f)
    private val returnPaint = GcodeNativeCanvas.Paint(GcodeNativeCanvas.Color.Green, GcodeNativeCanvas.Paint.Mode.Fill, strokeWidth = 0f)
    private val stepPaintOuter = GcodeNativeCanvas.Paint(GcodeNativeCanvas.Color.Accent, GcodeNativeCanvas.Paint.Mode.Fill, 0.5f, 0f, 0f)
    private val stepPaintInner = GcodeNativeCanvas.Paint(GcodeNativeCanvas.Color.Accent, GcodeNativeCanvas.Paint.Mode.Fill, strokeWidth = 0f)
    /**
     * Index into the plan list; when it is out of range, or the list is null, render draws
     * nothing.
     */
    var layer = 0

    fun render(canvas: GcodeNativeCanvas) {
        snapshotPlanPreview.snapshotPlans
            ?.snapshotPlans
            ?.getOrNull(layer)
            ?.let {
                canvas.drawCircle(it.initialPosition, 10f, initialPaint)
                canvas.drawCircle(it.returnPosition, 8f, returnPaint)

                it.steps?.forEach { step ->
                    canvas.drawCircle(step.x, step.y, 10f, stepPaintOuter)
                    canvas.drawCircle(step.x, step.y, 5f, stepPaintInner)
                }
            }
    }

    /**
     * A null position passes null coordinates on, so nothing is drawn.
     */
    private fun GcodeNativeCanvas.drawCircle(position: OctolapseSnapshotPlanPreview.Position?, radius: Float, paint: GcodeNativeCanvas.Paint) {
        drawCircle(position?.x, position?.y, radius, paint)
    }

    private fun GcodeNativeCanvas.drawCircle(x: Float?, y: Float?, radius: Float, paint: GcodeNativeCanvas.Paint) {
        if (x != null && y != null) drawArc(x = x, y = y, radius = radius, startAngle = 0f, endAngle = 360f, paint = paint)
    }
}
