package de.norlevo.octoapp.base.gcode

import de.norlevo.octoapp.base.data.models.GcodePreviewSettings
import de.norlevo.octoapp.base.models.GcodeRenderContext
import kotlin.math.min

/**
 * Stand-in for the G-code renderer (a renderer is not rebuilt here): it keeps the view port's zoom
 * and pan and hands the canvas to the plugin overlay, which draws in millimetres of the print bed,
 * but draws no G-code.
 */
class GcodeRenderer(private val canvas: GcodeNativeCanvas) {

    /**
     * What to draw: the layer, its progress and the print head position in [context], on a bed of
     * [bedWidthMm] by [bedDepthMm] with its origin in the front left corner or in the center.
     */
    data class RenderParams(
        val context: GcodeRenderContext,
        val printBed: GcodeNativeCanvas.Image,
        val bedWidthMm: Float,
        val bedDepthMm: Float,
        val printHeadSizePx: Float,
        val nozzleDiameterMm: Float,
        val centerOrigin: Boolean,
        val quality: GcodePreviewSettings.Quality,
    )

    private var plugin: (GcodeNativeCanvas) -> Unit = {}
    private var params: RenderParams? = null
    private var offsetX = 0f
    private var offsetY = 0f
    var zoom = 1f
        private set
    val doubleTapZoom = 3f

    fun setPlugin(plugin: (GcodeNativeCanvas) -> Unit) {
        this.plugin = plugin
    }

    fun submitRenderParams(params: RenderParams) {
        this.params = params
        canvas.invalidate()
    }

    fun zoomBy(x: Float, y: Float, factor: Float) = zoom(x, y, zoom * factor)

    // Zooms around the view port position (x, y), which keeps its print bed position
    fun zoom(x: Float, y: Float, zoom: Float) {
        val newZoom = zoom.coerceIn(1f, 10f)
        offsetX = x - (x - offsetX) * newZoom / this.zoom
        offsetY = y - (y - offsetY) * newZoom / this.zoom
        this.zoom = newZoom
        canvas.invalidate()
    }

    fun moveBy(dx: Float, dy: Float) {
        offsetX -= dx
        offsetY -= dy
        canvas.invalidate()
    }

    fun getPrintBedCoordinateFromViewPortPosition(x: Float, y: Float) = (x - offsetX) / zoom to (y - offsetY) / zoom

    fun draw() {
        val params = params ?: return
        // The bed fills the view port; y grows towards the back of the bed, upwards on screen
        val scale = min(canvas.viewPortWidth / params.bedWidthMm, canvas.viewPortHeight / params.bedDepthMm) * zoom
        val originX = if (params.centerOrigin) params.bedWidthMm / 2 else 0f
        val originY = if (params.centerOrigin) params.bedDepthMm / 2 else 0f
        plugin(object : GcodeNativeCanvas by canvas {
            override fun drawArc(x: Float, y: Float, radius: Float, startAngle: Float, endAngle: Float, paint: GcodeNativeCanvas.Paint) = canvas.drawArc(
                x = offsetX + (x + originX) * scale,
                y = offsetY + (params.bedDepthMm - y - originY) * scale,
                radius = radius * scale,
                startAngle = startAngle,
                endAngle = endAngle,
                paint = paint.copy(strokeWidthPx = paint.strokeWidthPx + paint.strokeWidth * scale, strokeWidth = 0f),
            )
        })
    }
}
