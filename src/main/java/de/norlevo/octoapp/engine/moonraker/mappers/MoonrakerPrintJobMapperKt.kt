package de.norlevo.octoapp.engine.moonraker.mappers

import de.norlevo.octoapp.engine.models.files.FileOrigin
import de.norlevo.octoapp.engine.models.job.JobInformation
import kotlin.time.Instant

/**
 * Returns null when no non-blank filename is set. Path and display keep only the last segment,
 * e.g. "parts/a.gcode" gives "a.gcode". Size comes from the virtual SD card first, then the file
 * metadata, else 0.
 */
fun MoonrakerPrintJobMapperInput.map() = printStats?.filename?.takeIf { it.isNotBlank() }?.let {
    JobInformation(
        file = JobInformation.JobFile(
            path = it.split("/").last(),
            size = virtualSdCard?.fileSize?.toLong() ?: file?.size ?: 0,
            origin = FileOrigin.Gcode,
            display = it.split("/").last(),
            originPath = printStats.filename,
            lastModified = file?.modified ?: Instant.DISTANT_PAST,
            reference = file?.uuid ?: printStats.filename,
        )
    )
}
