/*
 * Holds optional system statistics, where fields missing from an update are filled from the
 * previous item.
 */
package de.norlevo.octoapp.engine.moonraker.dto

import kotlinx.serialization.Serializable

@Serializable
internal data class MoonrakerSystemStats(
    val cputime: Float? = null,
    val memavail: Float? = null,
    val sysload: Float? = null,
) : MoonrakerStatusItem {
    /**
     * A null field takes the previous value only when previous is also MoonrakerSystemStats;
     * otherwise the as? cast gives null, so the field stays null.
     */
    override fun backFillWithPrevious(previous: MoonrakerStatusItem) = copy(
        cputime = cputime ?: (previous as? MoonrakerSystemStats)?.cputime,
        memavail = memavail ?: (previous as? MoonrakerSystemStats)?.memavail,
        sysload = sysload ?: (previous as? MoonrakerSystemStats)?.sysload,
    )
}
