/*
 * Converts a Centauri file listing into FileObject.File entries, joining each file with the
 * printer's job history by exact path to count successes and failures and find a last print. For
 * each file it builds three localized metadata groups (print info, file, history) for the details
 * view. It then takes createElegooFile's base model and overrides name, size, date, history and
 * groups.
 */
package de.norlevo.octoapp.engine.centauri.mappers

import de.norlevo.octoapp.engine.bambu.utils.bambuSanitizePath
import de.norlevo.octoapp.engine.centauri.dto.CentauriFileList
import de.norlevo.octoapp.engine.centauri.dto.CentauriHistoryDetailsList
import de.norlevo.octoapp.engine.models.files.FileObject
import de.norlevo.octoapp.engine.models.files.FileOrigin
import de.norlevo.octoapp.engine.models.files.FileReference
import de.norlevo.octoapp.sharedcommon.ext.format
import de.norlevo.octoapp.sharedcommon.ext.formatAsFileSize
import de.norlevo.octoapp.sharedcommon.ext.formatAsLayerHeight
import de.norlevo.octoapp.sharedcommon.ext.formatAsLength
import de.norlevo.octoapp.sharedcommon.utils.getString
import kotlin.time.Instant

fun CentauriFileList.map(
    origin: FileOrigin,
    printHistory: CentauriHistoryDetailsList,
) = fileList.map { file ->
    val name = file.path.substringAfterLast("/")
    // createTime is read as epoch seconds; null stays null here and falls back to DISTANT_PAST as
    // the file date.
    val created = file.createTime?.let { Instant.fromEpochSeconds(it) }
    // A job matches only when taskName equals the full path, and findLast takes the last match in
    // the jobs list order, not the latest by end time.
    val details = printHistory.jobs.findLast { j -> j.taskName == file.path }
    // No matching job means no last print, and a job without endTime is dated DISTANT_PAST.
    val lastPrint: FileObject.PrintHistory.LastPrint? = details?.let {
        FileObject.PrintHistory.LastPrint(
            date = details.endTime?.let { Instant.fromEpochSeconds(it) } ?: Instant.DISTANT_PAST,
            success = details.isSuccess,
        )
    }
    // Both counts use the same path match, split by isSuccess: jobs with taskStatus 1, 3, 1 give
    // success 2 and failure 1.
    val history = FileObject.PrintHistory(
        failure = printHistory.jobs.filter { j -> j.taskName == file.path }.count { !it.isSuccess },
        success = printHistory.jobs.filter { j -> j.taskName == file.path }.count { it.isSuccess },
        last = lastPrint
    )

    // Build metadata groups for file details view
    val fileGroups = buildList {
        // Print Info Group
        add(
            FileObject.File.MetadataGroup(
                name = getString("file_manager___file_details___print_info"),
                metadata = metadataItems(
                    getString("file_manager___file_details___layer_height") to
                            file.layerHeight?.takeIf { it > 0 }?.formatAsLayerHeight(),
                    getString("file_manager___file_details___layer_count") to file.totalLayers.toString(),
                    getString("file_manager___file_details___filament_total_length") to
                            file.estFilamentLength?.takeIf { it > 0 }?.formatAsLength(metric = false)
                )
            )
        )

        // File Group
        add(
            FileObject.File.MetadataGroup(
                name = getString("file_manager___file_details___file"),
                metadata = metadataItems(
                    getString("file_manager___file_details___name") to name,
                    getString("file_manager___file_details___path") to bambuSanitizePath(file.path),
                    getString("file_manager___file_details___file_size") to file.fileSize?.formatAsFileSize(),
                    getString("file_manager___file_details___uploaded") to created?.format()
                )
            )
        )

        // History Group
        add(
            FileObject.File.MetadataGroup(
                name = getString("file_manager___file_details___history"),
                metadata = metadataItems(
                    getString("file_manager___file_details___last_print") to (history.last?.let {
                        // The last print date gets success or failure wording; when no job
                        // matched, the value falls back to the never string.
                        if (it.success) {
                            getString(
                                "file_manager___file_details___last_print_at_x_success",
                                it.date.format()
                            )
                        } else {
                            getString(
                                "file_manager___file_details___last_print_at_x_failure",
                                it.date.format()
                            )
                        }
                    } ?: getString("file_manager___file_details___never")),
                    getString("file_manager___file_details___completed") to
                            (history.success.takeIf { it > 0 }?.let { getString("x_times", it) }
                                ?: getString("file_manager___file_details___never")),
                    getString("file_manager___file_details___failures") to
                            (history.failure.takeIf { it > 0 }?.let { getString("x_times", it) }
                                ?: getString("file_manager___file_details___never"))
                )
            )
        )
    }

    // The copy keeps createElegooFile's path, id, type, typePath and thumbnail, and replaces the
    // other fields with the mapped values.
    createElegooFile(file.path, origin, file.createTime).copy(
        name = name,
        origin = origin,
        size = file.fileSize,
        date = created ?: Instant.DISTANT_PAST,
        prints = history,
        metadataGroups = fileGroups,
    )
}

/**
 * Each item uses its label as both name and id, and a null value stays null.
 */
private fun metadataItems(vararg entries: Pair<String, String?>) =
    entries.map { (name, value) -> FileObject.File.MetadataItem(name = name, id = name, value = value) }

/**
 * Only taskStatus 1 counts as success, so every other status is counted as a failure.
 */
private val CentauriHistoryDetailsList.CentauriHistoryDetails.isSuccess
    get() = this.taskStatus == 1

fun createElegooFile(path: String, origin: FileOrigin, createTime: Long?) =
    FileObject.File(
        path = path.removePrefix(
            when (origin) {
                // Other origins strip "/" plus their name, and removePrefix leaves a path without
                // that prefix unchanged.
                FileOrigin.Gcode -> "/local"
                is FileOrigin.Other -> "/" + origin.name
                // SdCard throws IllegalStateException through error, so callers must not pass that
                // origin.
                FileOrigin.SdCard -> error("SD card not supported on Elegoo")
            }
        )
    ).copy(
        id = "$path@$createTime",
        type = "machinecode",
        typePath = listOf("machinecode", "gcode"),
        thumbnails = listOf(
            FileReference.File.Thumbnail(0, 0, "thumbnail:$path")
        ),
    )
