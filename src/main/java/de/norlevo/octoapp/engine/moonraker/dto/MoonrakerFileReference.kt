package de.norlevo.octoapp.engine.moonraker.dto

import de.norlevo.octoapp.engine.framework.json.PythonInstantSerializer
import kotlin.time.Instant
import kotlinx.serialization.Serializable

/**
 * A file or folder as Moonraker lists it. Files carry path (relative to the root) or filename,
 * folders dirname; every field may be absent.
 */
@Serializable
data class MoonrakerFileReference(
    val path: String? = null,
    val dirname: String? = null,
    val filename: String? = null,
    val isDirectory: Boolean = false,
    val size: Long? = null,
    @Serializable(with = PythonInstantSerializer::class) val modified: Instant? = null,
)
