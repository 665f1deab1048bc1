/*
 * Holds a bed mesh as colored rectangles, each bounded by left, top, right and bottom edges, plus
 * a legend pairing values with colors.
 */
package de.norlevo.octoapp.viewmodels.helper.bedmesh

import de.norlevo.octoapp.sharedcommon.utils.HexColor

data class ParsedBedMesh(val sectors: List<Sector>, val legend: List<Pair<Float, HexColor>>) {
    data class Sector(
        val left: Float,
        val top: Float,
        val right: Float,
        val bottom: Float,
        val color: HexColor,
    )
}
