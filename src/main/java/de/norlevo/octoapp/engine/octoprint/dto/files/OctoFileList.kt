/*
 * Holds a file listing plus free and total counts, which stay null when absent.
 */
package de.norlevo.octoapp.engine.octoprint.dto.files

import kotlinx.serialization.Serializable

@Serializable
data class OctoFileList(
    val files: List<OctoFileObject> = listOf(),
    val free: Long? = null,
    val total: Long? = null,
)
