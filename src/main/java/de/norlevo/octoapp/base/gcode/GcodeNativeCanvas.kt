package de.norlevo.octoapp.base.gcode

/**
 * The platform canvas the G-code renderer draws on. Coordinates and sizes are in pixels of the
 * view port, angles in degrees.
 */
interface GcodeNativeCanvas {
    val viewPortWidth: Float
    val viewPortHeight: Float

    fun invalidate()

    fun drawArc(x: Float, y: Float, radius: Float, startAngle: Float, endAngle: Float, paint: Paint)

    /**
     * The picture of a print bed. There is no art for them here: each is a placeholder name.
     */
    enum class Image {
        PrintBedRectangular,
        PrintBedCircular,
    }

    enum class Color {
        Yellow,
        LightGrey,
        Accent,
        Red,
        Green,
    }

    /**
     * A stroke is [strokeWidthPx] wide plus [strokeWidth] in millimetres of the print bed.
     */
    data class Paint(
        val color: Color,
        val mode: Mode,
        val alpha: Float = 1f,
        val strokeWidthPx: Float = 0f,
        val strokeWidth: Float = 0f,
    ) {
        enum class Mode { Fill, Stroke }
    }
}
