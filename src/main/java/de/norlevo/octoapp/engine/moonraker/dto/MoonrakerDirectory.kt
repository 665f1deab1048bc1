/*
 * Describes one directory entry decoded from JSON, with the modified timestamp parsed by
 * PythonInstantSerializer.
 */
package de.norlevo.octoapp.engine.moonraker.dto

import de.norlevo.octoapp.engine.framework.json.PythonInstantSerializer
import kotlinx.serialization.Serializable
import kotlin.time.Instant

/**
 * Every field defaults to null, so entries with missing keys still decode.
 */
@Serializable
data class MoonrakerDirectory(
    @Serializable(with = PythonInstantSerializer::class) val modified: Instant? = null,
    val dirname: String? = null,
    val permissions: String? = null,
    val size: Long? = null,
)
