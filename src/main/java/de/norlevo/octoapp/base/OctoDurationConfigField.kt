/*
 * Pairs a Long config entry, built from the constructor's key and default, with a TimeUnit that
 * converts between that stored number and a Duration; parse reads the stored count in its unit and
 * format turns a Duration back into a whole count.
 */
package de.norlevo.octoapp.base

import de.norlevo.octoapp.base.OctoDurationConfigField.TimeUnit
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

abstract class OctoDurationConfigField(
    key: String,
    default: Long,
    internal val unit: TimeUnit,
) {
    val field: OctoConfigField<Long> = object : OctoConfigField<Long>(key, default) {}

    interface TimeUnit {
        fun parse(value: Long): Duration
        fun format(value: Duration): Long

        companion object {
            val Milliseconds = object : TimeUnit {
                override fun parse(value: Long) = value.toDuration(DurationUnit.MILLISECONDS)
                override fun format(value: Duration) = value.inWholeMilliseconds
            }

            val Seconds = object : TimeUnit {
                override fun parse(value: Long) = value.toDuration(DurationUnit.SECONDS)
                // Converting back truncates, so 1500 milliseconds format to 1 second.
                override fun format(value: Duration) = value.inWholeSeconds
            }
        }
    }
}
