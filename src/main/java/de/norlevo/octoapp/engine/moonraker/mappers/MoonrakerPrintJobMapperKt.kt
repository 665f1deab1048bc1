package de.norlevo.octoapp.engine.moonraker.mappers

import de.norlevo.octoapp.engine.models.files.FileOrigin
import de.norlevo.octoapp.engine.models.job.JobInformation
import kotlin.time.Instant

/**
 * Returns null when no non-blank filename is set. The display name keeps only the last segment,
 * e.g. "parts/a.gcode" gives "a.gcode". Size comes from the virtual SD card first, then the file
 * metadata, else 0.
 */
fun MoonrakerPrintJobMapperInput.map() = printStats?.filename?.takeIf { it.isNotBlank() }?.let {
    JobInformation(
        file = MoonrakerFileReference(
            path = it,
            size = virtualSdCard?.fileSize?.toLong() ?: file?.size ?: 0,
            origin = FileOrigin.Gcode,
            date = file?.modified ?: Instant.DISTANT_PAST,
        )
    )
}
