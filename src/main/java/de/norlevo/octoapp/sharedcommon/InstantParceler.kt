package de.norlevo.octoapp.sharedcommon

import android.os.Parcel
import kotlin.time.Instant

/**
 * Writes an Instant into a Parcel as epoch milliseconds and reads it back.
 */
object InstantParceler {
    fun create(parcel: Parcel): Instant = Instant.fromEpochMilliseconds(parcel.readLong())

    fun write(instant: Instant, parcel: Parcel, flags: Int) {
        parcel.writeLong(instant.toEpochMilliseconds())
    }
}
