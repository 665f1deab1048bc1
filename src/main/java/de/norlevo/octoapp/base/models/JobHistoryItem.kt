package de.norlevo.octoapp.base.models

import de.norlevo.octoapp.engine.models.files.FileOrigin
import kotlin.time.Instant

/**
 * A print the printer remembers: [name] as shown, [path] to find the file again where known.
 */
data class JobHistoryItem(
    val name: String,
    val path: String?,
    val origin: FileOrigin,
    val time: Instant,
    val success: Boolean,
)
