package de.norlevo.octoapp.engine.models.files

import android.os.Parcel
import android.os.Parcelable
import kotlin.time.Instant

/**
 * A node of a printer's file tree. The name is the last segment of the path unless overridden.
 */
interface FileReference : Parcelable {
    val path: String
    val id: String
    val origin: FileOrigin
    val display: String
    val name: String get() = path.substringAfterLast("/")
    val size: Long? get() = null

    interface File : FileReference {
        val date: Instant
        val type: String? get() = null
        val thumbnails: List<Thumbnail> get() = emptyList()

        /**
         * The smallest and largest thumbnail by width; a single thumbnail serves both.
         */
        val smallThumbnail get() = thumbnails.minByOrNull { it.width }
        val mediumThumbnail get() = thumbnails.maxByOrNull { it.width }

        /**
         * Returns the text after the last dot, or null if the name has no dot.
         */
        val extension get() = name.substringAfterLast(".", "").takeIf { it.isNotEmpty() }

        data class Thumbnail(
            val width: Int,
            val height: Int,
            val path: String,
        ) : Parcelable {
            override fun describeContents() = 0

            override fun writeToParcel(dest: Parcel, flags: Int) {
                dest.writeInt(width)
                dest.writeInt(height)
                dest.writeString(path)
            }

            companion object {
                @JvmField
                val CREATOR = object : Parcelable.Creator<Thumbnail> {
                    override fun createFromParcel(parcel: Parcel) = Thumbnail(
                        width = parcel.readInt(),
                        height = parcel.readInt(),
                        path = parcel.readString()!!,
                    )

                    override fun newArray(size: Int) = arrayOfNulls<Thumbnail>(size)
                }
            }
        }
    }

    interface Folder : FileReference {
        val children: List<FileReference>?

        /**
         * The direct child with this name, or null.
         */
        operator fun get(name: String) = children?.firstOrNull { it.name == name }
    }
}
