/*
 * Represents a folder and its nested references as a parcelable FileReference.Folder. The parcel
 * holds the child count, each child as a parcelable, then path, id and origin. createFromParcel
 * reads these back in exactly that order and casts each child to FileReference.
 */
package de.norlevo.octoapp.engine.moonraker.mappers

import android.os.Parcel
import android.os.Parcelable
import de.norlevo.octoapp.engine.models.files.FileOrigin
import de.norlevo.octoapp.engine.models.files.FileReference

/**
 * id defaults to path unless given explicitly.
 */
internal data class MoonrakerFolderReference(
    override val children: List<FileReference>,
    override val path: String,
    override val id: String = path,
    override val origin: FileOrigin
) : FileReference.Folder, Parcelable {

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<MoonrakerFolderReference> = object : Parcelable.Creator<MoonrakerFolderReference> {
            override fun createFromParcel(parcel: Parcel) = MoonrakerFolderReference(
                children = (0 until parcel.readInt()).map { parcel.readParcelable<Parcelable>(MoonrakerFolderReference::class.java.classLoader) as FileReference },
                path = parcel.readString()!!,
                id = parcel.readString()!!,
                origin = parcel.readParcelable<Parcelable>(MoonrakerFolderReference::class.java.classLoader) as FileOrigin,
            )

            override fun newArray(size: Int) = arrayOfNulls<MoonrakerFolderReference>(size)
        }
    }

    override val display: String get() = name

    override fun describeContents() = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // The count must precede the children so the reader knows where the path begins.
        parcel.writeInt(children.size)
        children.forEach {
            parcel.writeParcelable(it, flags)
        }
        parcel.writeString(path)
        parcel.writeString(id)
        parcel.writeParcelable(origin, flags)
    }
}
