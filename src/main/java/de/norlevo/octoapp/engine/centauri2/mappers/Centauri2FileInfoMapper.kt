/*
 * Converts a Centauri2FileInfo listing entry into a Centauri2FileReference, using the same type
 * mapping as the file details mapper: printable files become "machinecode".
 */
package de.norlevo.octoapp.engine.centauri2.mappers

import de.norlevo.octoapp.engine.centauri2.dto.Centauri2FileInfo
import de.norlevo.octoapp.engine.centauri2.dto.displayName
import de.norlevo.octoapp.engine.centauri2.dto.fileOrigin
import de.norlevo.octoapp.engine.centauri2.dto.fixedDate
import de.norlevo.octoapp.engine.centauri2.dto.printableFile
import de.norlevo.octoapp.engine.centauri2.dto.thumbnails
import de.norlevo.octoapp.engine.models.files.FileReference

internal fun Centauri2FileInfo.toFileReference(): FileReference.File? {
    if (filename == null) return null

    // Both filename and displayName are required, and null is returned if either is missing. The
    // id is not passed, so it defaults to the path.
    return Centauri2FileReference(
        path = filename!!,
        display = displayName ?: return null,
        thumbnails = thumbnails,
        size = size,
        origin = fileOrigin,
        type = (if (printableFile) "machinecode" else "other"),
        date = fixedDate,
    )
}
