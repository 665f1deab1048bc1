/*
 * Tutorial metadata with thumbnails, plus a check for whether it counts as new.
 */
package de.norlevo.octoapp.sharedexternalapis.tutorials.model

import kotlin.time.Clock
import kotlin.time.DurationUnit
import kotlin.time.Instant
import kotlin.time.toDuration

data class Tutorial(
    val title: String,
    val description: String,
    val thumbnails: List<Thumbnail>,
    val publishedAt: Instant,
    val url: String,
) {
    /**
     * A tutorial is new only if it was published within the last 30 days and after seenUpUntil, so
     * a 40-day-old tutorial is never new.
     */
    fun isNew(seenUpUntil: Instant) =
        publishedAt > Clock.System.now() - 30.toDuration(DurationUnit.DAYS) && publishedAt > seenUpUntil

    data class Thumbnail(val url: String?, val width: Int, val height: Int)
}
