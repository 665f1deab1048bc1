package de.norlevo.octoapp.base.models

import de.norlevo.octoapp.engine.models.files.FileOrigin
import kotlin.time.Instant

/**
 * A print the printer remembers: [name] is the printed file's path as the printer reports it, [path]
 * another key of the file where the printer has one.
 */
data class JobHistoryItem(
    val name: String,
    val path: String?,
    val origin: FileOrigin,
    val time: Instant,
    val success: Boolean,
)
