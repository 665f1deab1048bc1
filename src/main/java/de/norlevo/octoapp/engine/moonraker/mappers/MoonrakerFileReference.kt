/*
 * Represents one printer file as a parcelable FileReference.File so it can travel inside Android
 * parcels. writeToParcel and CREATOR must handle the same fields in the same order: path, a size
 * presence flag followed by the size, then id, origin and date.
 */
package de.norlevo.octoapp.engine.moonraker.mappers

import android.os.Parcel
import android.os.Parcelable
import de.norlevo.octoapp.engine.models.files.FileOrigin
import de.norlevo.octoapp.engine.models.files.FileReference
import de.norlevo.octoapp.sharedcommon.InstantParceler
import kotlin.time.Instant

/**
 * id defaults to path when no other identifier is given.
 */
internal data class MoonrakerFileReference (
    override val path: String,
    override val size: Long?,
    override val id: String = path,
    override val origin: FileOrigin,
    override val date: Instant,
) : FileReference.File, Parcelable {

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<MoonrakerFileReference> = object : Parcelable.Creator<MoonrakerFileReference> {
            override fun createFromParcel(parcel: Parcel) = MoonrakerFileReference(
                path = parcel.readString()!!,
                size = if (parcel.readInt() == 0) null else parcel.readLong(),
                id = parcel.readString()!!,
                origin = parcel.readParcelable<Parcelable>(MoonrakerFileReference::class.java.classLoader) as FileOrigin,
                date = InstantParceler.create(parcel)
            )

            override fun newArray(size: Int) = arrayOfNulls<MoonrakerFileReference>(size)
        }
    }

    override val display: String get() = name

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(path)
        // Size is nullable, so an int marker goes first: 1 followed by the value, or only 0 when
        // the size is absent.
        size?.let {
            dest.writeInt(1)
            dest.writeLong(it)
        } ?: run {
            dest.writeInt(0)
        }
        dest.writeString(id)
        dest.writeParcelable(origin, flags)
        InstantParceler.write(date, dest, flags)
    }
}
