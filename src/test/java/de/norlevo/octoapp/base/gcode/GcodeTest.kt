/*
 * Checks how Gcode.parse splits a line sequence into layers. With detectLayersFromSlicer the
 * splits come from ;LAYER_CHANGE comments. Without it, a new layer starts where extrusion resumes
 * at a new Z. The test also checks the per-move line numbers and extrusion flags, the X/Y bounds,
 * and the hasUnsupportedMoves flag that the G2 arc sets.
 */
package de.norlevo.octoapp.base.gcode

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class GcodeTest {

    @Test
    fun `layers begin at the slicer's layer comments or, without them, where extrusion goes on at another height`() {
        val sliced = """
            G28
            G1 X5 Y5
            ;LAYER_CHANGE
            M83
            G1 Z0.2
            G1 X10 Y5 E1
            G1 X10 Y10 E1
            ;LAYER_CHANGE
            G1 Z0.4
            G1 X5 Y10 E1
            G1 X20 Y20
        """.trimIndent().lineSequence()
        val bySlicer = Gcode.parse(sliced, detectLayersFromSlicer = true)
        // The travel before the first layer belongs to it; relative extrusion counts
        assertEquals(listOf(0.2f, 0.4f), bySlicer.layers.map { it.zHeight })
        assertEquals(listOf(2, 6, 7), bySlicer.layers[0].moves.map { it.lineNumber })
        assertEquals(listOf(false, true, true), bySlicer.layers[0].moves.map { it.extrusion })
        // Bounds come to 5 through 10 on both axes, so the closing travel to X20 Y20 does not
        // widen them.
        assertEquals(listOf(5f, 10f, 5f, 10f), listOf(bySlicer.minX, bySlicer.maxX, bySlicer.minY, bySlicer.maxY))
        assertFalse(bySlicer.hasUnsupportedMoves)

        val byHeight = Gcode.parse("G1 X1 Y1 Z0.2 E1\nG1 X2 Y1 E2\nG1 Z0.4\nG2 X3 Y3 E3 I1 J1\nG1 X4 Y4 Z0.6\n".lineSequence(), detectLayersFromSlicer = false)
        assertEquals(listOf(0.2f, 0.4f), byHeight.layers.map { it.zHeight })
        // The travel at the end joins the last layer
        assertEquals(listOf(4, 5), byHeight.layers[1].moves.map { it.lineNumber })
        assertTrue(byHeight.hasUnsupportedMoves)
    }
}
