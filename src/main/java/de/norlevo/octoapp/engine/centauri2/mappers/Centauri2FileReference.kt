/*
 * Defines the Parcelable reference types for Centauri2 files and folders. The file reference
 * writes its parcel by hand, and its Creator reads the same fields back in exactly the same order.
 * The folder reference leaves parceling to @Parcelize. In both, id defaults to the path, and the
 * folder's display name does too.
 */
package de.norlevo.octoapp.engine.centauri2.mappers

import android.os.Parcel
import android.os.Parcelable
import kotlinx.parcelize.Parcelize

import de.norlevo.octoapp.engine.models.files.FileOrigin
import de.norlevo.octoapp.engine.models.files.FileReference
import de.norlevo.octoapp.sharedcommon.InstantParceler

import kotlin.time.Instant

internal data class Centauri2FileReference(
    override val path: String,
    override val display: String,
    override val size: Long?,
    override val id: String = path,
    override val origin: FileOrigin,
    override val type: String,
    override val thumbnails: List<FileReference.File.Thumbnail>,
    override val date: Instant,
) : FileReference.File {

    override fun describeContents() = 0

    /**
     * The field order here is a contract with createFromParcel; adding, removing or reordering a
     * field on one side without the other corrupts every later read.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) = dest.run {
        writeString(path)
        writeString(display)
        // Copying the property into a local lets the null check smart-cast it. A leading flag of 0
        // marks null, while 1 is followed by the long value.
        val size = size
        if (size == null) {
            writeInt(0)
        } else {
            writeInt(1)
            writeLong(size)
        }
        writeString(id)
        writeParcelable(origin, flags)
        writeString(type)
        // The count comes first so the reader's repeat(readInt()) knows how many thumbnails to
        // rebuild with Thumbnail.CREATOR.
        writeInt(thumbnails.size)
        thumbnails.forEach { it.writeToParcel(this, flags) }
        // The date is written last and is read back last with InstantParceler.create.
        InstantParceler.write(date, dest, flags)
    }

    class Creator : Parcelable.Creator<Centauri2FileReference> {

        override fun createFromParcel(parcel: Parcel) = parcel.run {
            Centauri2FileReference(
                path = readString()!!,
                display = readString()!!,
                size = if (readInt() == 0) null else readLong(),
                id = readString()!!,
                origin = parcel.readParcelable(Centauri2FileReference::class.java.classLoader)!!,
                type = readString()!!,
                thumbnails = mutableListOf<FileReference.File.Thumbnail>().also { list ->
                    repeat(readInt()) {
                        list += FileReference.File.Thumbnail.CREATOR.createFromParcel(parcel)
                    }
                },
                date = InstantParceler.create(parcel)
            )
        }

        override fun newArray(size: Int): Array<Centauri2FileReference?> = arrayOfNulls(size)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Centauri2FileReference> = Creator()
    }
}

/**
 * A folder of file references, e.g. the root holding every file listed by the printer.
 */
@Parcelize
internal data class Centauri2FolderReference(
    override val path: String,
    override val origin: FileOrigin,
    override val children: List<FileReference>,
    override val display: String = path,
    override val id: String = path,
) : FileReference.Folder
