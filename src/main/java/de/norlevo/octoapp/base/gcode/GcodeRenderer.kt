package de.norlevo.octoapp.base.gcode

/**
 * Stand-in for the G-code renderer (a renderer is not rebuilt here): it keeps the view port's zoom
 * and pan and hands the canvas to the plugin overlay, but parses and draws no G-code.
 */
class GcodeRenderer(private val canvas: GcodeNativeCanvas) {

    class RenderParams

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
        if (params != null) plugin(canvas)
    }
}
