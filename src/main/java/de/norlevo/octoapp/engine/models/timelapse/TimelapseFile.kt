/*
 * One timelapse video: its size in bytes, an optional date and its download paths.
 */
package de.norlevo.octoapp.engine.models.timelapse

import kotlin.time.Instant

data class TimelapseFile(
    val name: String,
    val bytes: Long,
    val date: Instant?,
    val downloadPath: String,
    val thumbnailDownloadPath: String? = null,
)
