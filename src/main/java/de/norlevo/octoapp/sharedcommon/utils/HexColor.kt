package de.norlevo.octoapp.sharedcommon.utils

import kotlinx.serialization.Serializable
import kotlin.math.abs

/**
 * A colour written as hex, "#RRGGBB", "RRGGBB" or with alpha "RRGGBBAA".
 */
@Serializable
@JvmInline
value class HexColor(val hex: String) {

    /**
     * A variant of this colour in HSL: a dark colour (lightness below 0.5) gets its lightness
     * multiplied by [luminationBrightenFactor], a light one by [luminationFactor]; a very light
     * result (above 0.8) is also multiplied by [darkenStrongly]. [saturationIncrease] is added to
     * the saturation.
     */
    fun shade(
        luminationBrightenFactor: Float = 1f,
        luminationFactor: Float = 1f,
        saturationIncrease: Float = 0f,
        darkenStrongly: Float = 1f,
    ): HexColor {
        val digits = hex.removePrefix("#")
        require(digits.length == 6 || digits.length == 8) { "Not a hex colour: $hex" }
        val r = digits.substring(0, 2).toInt(16) / 255f
        val g = digits.substring(2, 4).toInt(16) / 255f
        val b = digits.substring(4, 6).toInt(16) / 255f

        val max = maxOf(r, g, b)
        val min = minOf(r, g, b)
        var l = (max + min) / 2
        val d = max - min
        var s = if (d == 0f) 0f else d / (1 - abs(2 * l - 1))
        val h = when {
            d == 0f -> 0f
            max == r -> 60 * (((g - b) / d).mod(6f))
            max == g -> 60 * ((b - r) / d + 2)
            else -> 60 * ((r - g) / d + 4)
        }

        l *= if (l < 0.5f) luminationBrightenFactor else luminationFactor
        if (l > 0.8f) l *= darkenStrongly
        l = l.coerceIn(0f, 1f)
        s = (s + saturationIncrease).coerceIn(0f, 1f)

        val c = (1 - abs(2 * l - 1)) * s
        val x = c * (1 - abs((h / 60).mod(2f) - 1))
        val m = l - c / 2
        val (r1, g1, b1) = when {
            h < 60 -> Triple(c, x, 0f)
            h < 120 -> Triple(x, c, 0f)
            h < 180 -> Triple(0f, c, x)
            h < 240 -> Triple(0f, x, c)
            h < 300 -> Triple(x, 0f, c)
            else -> Triple(c, 0f, x)
        }
        fun Float.hex2() = ((this + m) * 255).toInt().coerceIn(0, 255).toString(16).padStart(2, '0')
        return HexColor("#${r1.hex2()}${g1.hex2()}${b1.hex2()}".uppercase())
    }
}
