package de.norlevo.octoapp.engine.models.files

import android.os.Parcel
import de.norlevo.octoapp.sharedcommon.InstantParceler
import kotlin.time.Instant
import kotlinx.parcelize.Parceler

/**
 * Lets @Parcelize models write Instants the way the hand-written file references do.
 */
internal object InstantTypeParceler : Parceler<Instant> {
    override fun create(parcel: Parcel) = InstantParceler.create(parcel)
    override fun Instant.write(parcel: Parcel, flags: Int) = InstantParceler.write(this, parcel, flags)
}
