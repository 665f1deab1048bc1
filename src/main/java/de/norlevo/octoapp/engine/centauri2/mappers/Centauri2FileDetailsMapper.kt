/*
 * Turns a Centauri2FileDetails record into a FileObject.File with grouped, localized metadata for
 * the file details view. The file name, origin, type, thumbnails and date come from the DTO's
 * extension properties. Metadata is arranged as up to three groups in a fixed order: print info,
 * filaments (only when a color map exists), then file. Records without a filename or display name
 * produce null instead of a file.
 */
package de.norlevo.octoapp.engine.centauri2.mappers

import de.norlevo.octoapp.engine.centauri2.dto.Centauri2FileDetails
import de.norlevo.octoapp.engine.centauri2.dto.displayName
import de.norlevo.octoapp.engine.centauri2.dto.fileOrigin
import de.norlevo.octoapp.engine.centauri2.dto.fixedDate
import de.norlevo.octoapp.engine.centauri2.dto.printableFile
import de.norlevo.octoapp.engine.centauri2.dto.thumbnails
import de.norlevo.octoapp.engine.models.files.FileObject
import de.norlevo.octoapp.sharedcommon.ext.format
import de.norlevo.octoapp.sharedcommon.ext.formatAsFileSize
import de.norlevo.octoapp.sharedcommon.ext.formatAsLength
import de.norlevo.octoapp.sharedcommon.ext.formatAsSecondsDuration
import de.norlevo.octoapp.sharedcommon.utils.getString

import kotlin.time.Instant

internal fun Centauri2FileDetails.toFileObject(): FileObject.File? {
    // A file without a filename is dropped, and so is one without a display name (via the elvis
    // return below).
    if (filename == null) return null
    // The parent folder is taken from the filename: "a/b/c.gcode" gives "a/b", while "c.gcode" or
    // "/c.gcode" give an empty string, which becomes null.
    val parentPath = (filename?.substringBeforeLast("/", missingDelimiterValue = "") ?: "").takeIf { it.isNotEmpty() }
    // Shown as the "path" metadata item: "a/b/" for the first case above, "/" otherwise.
    val path = if (parentPath != null) "$parentPath/" else "/"

    // Items whose value is null are still listed with a null value. Filament use is scaled by 1000
    // before formatAsLength, so 1.5 becomes 1500; zero or negative totals give null. An upload
    // date equal to Instant.DISTANT_PAST is hidden. listOfNotNull drops the filaments group when
    // the color map is empty.
    return FileObject.File(
        name = displayName ?: return null,
        path = filename!!,
        origin = fileOrigin,
        type = if (printableFile) "machinecode" else "other",
        typePath = if (printableFile) listOf("machinecode", "gcode") else listOf(),
        size = size,
        date = fixedDate,
        thumbnails = thumbnails,
        metadataGroups = listOfNotNull(
            FileObject.File.MetadataGroup(
                name = getString("file_manager___file_details___print_info"),
                metadata = metadataItems(
                    getString("file_manager___file_details___layer_count") to layerCount?.toString(),
                    getString("file_manager___file_details___print_time") to printTime?.formatAsSecondsDuration(),
                    getString("file_manager___file_details___filament_use") to totalFilamentUsed?.takeIf { it > 0f }?.let { (it * 1000).toLong().formatAsLength(false) },
                )
            ),
            colorMap.takeIf { it.isNotEmpty() }?.let { colors ->
                // The filaments group uses its title as id as well
                val title = getString("file_manager___file_details___filaments")
                FileObject.File.MetadataGroup(
                    title,
                    title,
                    colors.mapIndexed { i, entry ->
                        val defaultName = getString("start_print_settings___filament_color", i + 1)
                        // The label uses the 1-based slot number, while the id uses the 0-based
                        // index plus that label. The value is the entry's name, or the label if
                        // the name is blank, followed by " 210°C" for a positive temperature like
                        // 210 and a circle tag when a color is set.
                        FileObject.File.MetadataItem(
                            defaultName,
                            "$i:$defaultName",
                            (entry.name?.takeIf { it.isNotBlank() } ?: defaultName) + (entry.temperature?.takeIf { it > 0 }?.let { " $it°C" } ?: "") + (entry.color?.let { " <circle color=\"$it\">" } ?: "")
                        )
                    }
                )
            },
            FileObject.File.MetadataGroup(
                name = getString("file_manager___file_details___file"),
                metadata = metadataItems(
                    getString("file_manager___file_details___name") to displayName,
                    getString("file_manager___file_details___path") to path,
                    getString("file_manager___file_details___file_size") to size?.formatAsFileSize(),
                    getString("file_manager___file_details___uploaded") to fixedDate?.takeIf { it != Instant.DISTANT_PAST }?.format(),
                )
            ),
        )
    )
}

/**
 * Each label doubles as the item id, so labels within one group must stay distinct to keep the ids
 * unique.
 */
private fun metadataItems(vararg entries: Pair<String, String?>) =
    entries.map { (name, value) -> FileObject.File.MetadataItem(name = name, id = name, value = value) }
