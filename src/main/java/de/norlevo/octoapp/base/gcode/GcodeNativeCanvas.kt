package de.norlevo.octoapp.base.gcode

/**
 * The platform canvas the G-code renderer draws on.
 */
interface GcodeNativeCanvas {
    fun invalidate()
}
