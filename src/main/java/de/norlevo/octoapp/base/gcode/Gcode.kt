package de.norlevo.octoapp.base.gcode

/**
 * A G-code file parsed into layers of moves in the X/Y plane, each with its line number (from 1)
 * and the byte offset of its line in the file.
 * The bounds cover the extruding moves; arcs (G2/G3) are taken as straight moves and flagged in
 * [hasUnsupportedMoves].
 */
data class Gcode(
    val layers: List<Layer>,
    val minX: Float,
    val maxX: Float,
    val minY: Float,
    val maxY: Float,
    val hasUnsupportedMoves: Boolean,
) {
    data class Layer(val zHeight: Float, val moves: List<Move>)

    data class Move(val lineNumber: Int, val byteOffset: Long, val fromX: Float, val fromY: Float, val toX: Float, val toY: Float, val extrusion: Boolean)

    companion object {
        /**
         * A layer begins at a slicer's layer comment (";LAYER_CHANGE", ";LAYER:") when
         * [detectLayersFromSlicer] is set and the file has them, else where extrusion goes on at
         * another height. [lines] come with their line ends, which count in the byte offsets.
         */
        fun parse(lines: Sequence<String>, detectLayersFromSlicer: Boolean): Gcode {
            val layers = mutableListOf<Layer>()
            var moves = mutableListOf<Move>()
            var layerZ: Float? = null
            var slicerLayers = false
            var absolute = true
            var absoluteE = true
            val position = FloatArray(4)
            var minX = Float.MAX_VALUE
            var maxX = -Float.MAX_VALUE
            var minY = Float.MAX_VALUE
            var maxY = -Float.MAX_VALUE
            var unsupported = false
            var offset = 0L
            // Travel without extrusion joins the next layer, or the last one at the end
            fun closeLayer(end: Boolean = false) {
                when {
                    moves.any { it.extrusion } -> {
                        layers += Layer(layerZ ?: position[2], moves)
                        moves = mutableListOf()
                        layerZ = null
                    }
                    end && layers.isNotEmpty() -> layers[layers.lastIndex] = layers.last().let { it.copy(moves = it.moves + moves) }
                    end && moves.isNotEmpty() -> layers += Layer(position[2], moves)
                }
            }

            lines.forEachIndexed { index, raw ->
                val lineOffset = offset.also { offset += raw.encodeToByteArray().size }
                val line = raw.trim()
                if (detectLayersFromSlicer && (line.startsWith(";LAYER_CHANGE") || line.startsWith(";LAYER:"))) {
                    slicerLayers = true
                    closeLayer()
                }
                val words = line.substringBefore(';').trim().split(Regex("\\s+")).filter { it.isNotEmpty() }
                val values = words.drop(1).mapNotNull { w -> w.drop(1).toFloatOrNull()?.let { w[0].uppercaseChar() to it } }.toMap()
                when (words.firstOrNull()?.uppercase()) {
                    "G90" -> absolute = true
                    "G91" -> absolute = false
                    "M82" -> absoluteE = true
                    "M83" -> absoluteE = false
                    "G92" -> "XYZE".forEachIndexed { i, axis -> values[axis]?.let { position[i] = it } }
                    "G0", "G1", "G2", "G3" -> {
                        if (words[0].uppercase() in listOf("G2", "G3")) unsupported = true
                        val target = FloatArray(4) { i ->
                            val value = values["XYZE"[i]] ?: return@FloatArray position[i]
                            if ((if (i == 3) absoluteE else absolute)) value else position[i] + value
                        }
                        val extrusion = target[3] > position[3]
                        if (extrusion && !slicerLayers && layerZ != null && target[2] != layerZ) closeLayer()
                        if (extrusion && layerZ == null) layerZ = target[2]
                        if (target[0] != position[0] || target[1] != position[1]) {
                            moves += Move(index + 1, lineOffset, position[0], position[1], target[0], target[1], extrusion)
                            if (extrusion) {
                                minX = minOf(minX, position[0], target[0])
                                maxX = maxOf(maxX, position[0], target[0])
                                minY = minOf(minY, position[1], target[1])
                                maxY = maxOf(maxY, position[1], target[1])
                            }
                        }
                        target.copyInto(position)
                    }
                }
            }
            closeLayer(end = true)
            return Gcode(layers, minX, maxX, minY, maxY, unsupported)
        }
    }
}
