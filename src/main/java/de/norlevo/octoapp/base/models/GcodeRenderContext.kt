package de.norlevo.octoapp.base.models

import de.norlevo.octoapp.base.gcode.Gcode

/**
 * What the G-code renderer shows: the layer at [layerIndex] of [layerCount], printed up to
 * [layerProgress] (0 to 1) with its moves done and still to go, and the print head's position on
 * the bed in millimetres, where it is known.
 */
data class GcodeRenderContext(
    val layerIndex: Int,
    val layerCount: Int,
    val layerZHeight: Float,
    val layerProgress: Float,
    val printedMoves: List<Gcode.Move>,
    val remainingMoves: List<Gcode.Move>,
    val printHeadPosition: Pair<Float, Float>?,
) {
    companion object {
        val empty = GcodeRenderContext(0, 0, 0f, 0f, emptyList(), emptyList(), null)

        /**
         * The layer at [layerIndex] (coerced into the file's layers) with its first
         * [printedMoveCount] moves done; without [printHeadPosition] the head stands at the end of
         * the last move done.
         */
        fun of(gcode: Gcode, layerIndex: Int, printedMoveCount: Int, printHeadPosition: Pair<Float, Float>? = null): GcodeRenderContext {
            val index = layerIndex.coerceIn(0, (gcode.layers.size - 1).coerceAtLeast(0))
            val layer = gcode.layers.getOrNull(index) ?: return empty
            val printed = layer.moves.take(printedMoveCount.coerceIn(0, layer.moves.size))
            return GcodeRenderContext(
                layerIndex = index,
                layerCount = gcode.layers.size,
                layerZHeight = layer.zHeight,
                layerProgress = if (layer.moves.isEmpty()) 1f else printed.size / layer.moves.size.toFloat(),
                printedMoves = printed,
                remainingMoves = layer.moves.drop(printed.size),
                printHeadPosition = printHeadPosition ?: printed.lastOrNull()?.let { it.toX to it.toY },
            )
        }
    }
}
