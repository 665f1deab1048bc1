/*
 * Concrete file-tree nodes that can go into Android parcels: @Parcelize writes the parcel code,
 * and @TypeParceler sends Instant fields through InstantTypeParceler. File and Folder each extend
 * both FileObject and the matching FileReference interface, and a Folder's children are again
 * FileObjects, which forms the tree.
 */
package de.norlevo.octoapp.engine.models.files

import android.os.Parcelable
import kotlin.time.Instant
import kotlinx.parcelize.Parcelize
import kotlinx.parcelize.TypeParceler

/**
 * A file or folder with all details the printer reports, as shown in the file manager.
 */
sealed class FileObject : FileReference {

    @Parcelize
    @TypeParceler<Instant, InstantTypeParceler>
    /**
     * Only path is required: for "a/b.gcode", name and display default to "b.gcode" and id to
     * "a/b.gcode", and date defaults to Instant.DISTANT_PAST.
     */
    data class File(
        override val path: String,
        override val name: String = path.substringAfterLast("/"),
        override val origin: FileOrigin = FileOrigin.Gcode,
        override val display: String = name,
        override val id: String = path,
        override val size: Long? = null,
        override val date: Instant = Instant.DISTANT_PAST,
        override val type: String? = null,
        val typePath: List<String> = emptyList(),
        override val thumbnails: List<FileReference.File.Thumbnail> = emptyList(),
        val metadataGroups: List<MetadataGroup> = emptyList(),
        val prints: PrintHistory? = null,
        val hash: String? = null,
    ) : FileObject(), FileReference.File {

        /**
         * Printable files have "machinecode" in their type path.
         */
        val isPrintable get() = typePath.contains("machinecode")

        // id falls back to name when not given.
        @Parcelize
        data class MetadataGroup(
            val name: String,
            val id: String = name,
            val metadata: List<MetadataItem>,
        ) : Parcelable

        @Parcelize
        data class MetadataItem(
            val name: String,
            val id: String,
            val value: String?,
        ) : Parcelable
    }

    /**
     * Defaults as in File; children narrows the interface type to FileObject, so every node in the
     * tree stays parcelable.
     */
    @Parcelize
    data class Folder(
        override val path: String,
        override val name: String = path.substringAfterLast("/"),
        override val origin: FileOrigin = FileOrigin.Gcode,
        override val display: String = name,
        override val id: String = path,
        override val size: Long? = null,
        override val children: List<FileObject>? = null,
    ) : FileObject(), FileReference.Folder

    @Parcelize
    @TypeParceler<Instant, InstantTypeParceler>
    /**
     * Counts of failed and successful prints, both 0 by default, and the last print, if any.
     */
    data class PrintHistory(
        val failure: Int = 0,
        val success: Int = 0,
        val last: LastPrint? = null,
    ) : Parcelable {
        @Parcelize
        @TypeParceler<Instant, InstantTypeParceler>
        data class LastPrint(
            val date: Instant,
            val success: Boolean,
        ) : Parcelable
    }
}
