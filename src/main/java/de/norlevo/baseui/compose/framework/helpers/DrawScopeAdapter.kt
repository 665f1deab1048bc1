/*
 * Lets the G-code renderer, written against GcodeNativeCanvas, draw into Compose. The Compose draw
 * phase calls withScope with its DrawScope and runs the renderer inside it. Drawing calls made
 * outside that window find no scope and do nothing. Redraw requests from the renderer go back to
 * the owner through onInvalidate.
 */
package de.norlevo.baseui.compose.framework.helpers

import android.content.Context
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Fill
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.IntSize
import de.norlevo.octoapp.base.gcode.GcodeNativeCanvas

/**
 * The G-code renderer's canvas over a Compose [DrawScope], valid while [withScope] runs.
 */
class DrawScopeAdapter(
    val context: Context,
    val size: () -> IntSize,
    private val onInvalidate: () -> Unit,
) : GcodeNativeCanvas {

    var drawScope: DrawScope? = null
        private set

    /**
     * Inside withScope the viewport is the DrawScope's size; otherwise it falls back to the size()
     * provider.
     */
    override val viewPortWidth get() = drawScope?.size?.width ?: size().width.toFloat()
    override val viewPortHeight get() = drawScope?.size?.height ?: size().height.toFloat()

    fun withScope(scope: DrawScope, block: () -> Unit) {
        drawScope = scope
        try {
            block()
        } finally {
            drawScope = null
        }
    }

    override fun invalidate() = onInvalidate()

    override fun drawArc(x: Float, y: Float, radius: Float, startAngle: Float, endAngle: Float, paint: GcodeNativeCanvas.Paint) {
        // Converts centre and radius to a bounding box, and the end angle to a sweep. For example,
        // x 50, y 40, radius 10 and angles 30 to 120 give topLeft (40, 30), a 20 by 20 size and a
        // sweep of 90. In Fill mode the arc is also joined to its centre.
        drawScope?.drawArc(
            color = paint.color.compose,
            startAngle = startAngle,
            sweepAngle = endAngle - startAngle,
            useCenter = paint.mode == GcodeNativeCanvas.Paint.Mode.Fill,
            topLeft = Offset(x - radius, y - radius),
            size = Size(radius * 2, radius * 2),
            alpha = paint.alpha,
            style = if (paint.mode == GcodeNativeCanvas.Paint.Mode.Fill) Fill else Stroke(width = paint.strokeWidthPx),
        )
    }

    private val GcodeNativeCanvas.Color.compose
        get() = when (this) {
            GcodeNativeCanvas.Color.Yellow -> Color(0xFFE8B21E)
            GcodeNativeCanvas.Color.LightGrey -> Color(0xFFBDBDBD)
            GcodeNativeCanvas.Color.Accent -> Color(0xFF1E6FB8)
            GcodeNativeCanvas.Color.Red -> Color(0xFFDA4453)
            GcodeNativeCanvas.Color.Green -> Color(0xFF2E9E5B)
        }
}
