/*
 * Holds the timelapse frame-capture enable flag from a status update.
 */
package de.norlevo.octoapp.engine.moonraker.dto

import kotlinx.serialization.Serializable

@Serializable
data class MoonrakerTimelapseTakeFrame(
    val enable: Boolean? = null
) : MoonrakerStatusItem {

    /**
     * A null enable takes the previous value, but only when previous is also this type; otherwise
     * it stays null.
     */
    override fun backFillWithPrevious(previous: MoonrakerStatusItem) = copy(
        enable = enable ?: (previous as? MoonrakerTimelapseTakeFrame)?.enable
    )
}
