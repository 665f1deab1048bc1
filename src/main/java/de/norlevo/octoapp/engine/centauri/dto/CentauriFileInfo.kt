/*
 * Serializable model whose single "FileInfo" entry holds a thumbnail string and optional estimated
 * time and weight.
 */
package de.norlevo.octoapp.engine.centauri.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CentauriFileInfo(
    @SerialName("FileInfo") val fileInfo: FileInfo
) {
    /**
     * Thumbnail cannot be null, while either estimate may be.
     */
    @Serializable
    data class FileInfo(
        @SerialName("Thumbnail") val thumbnail: String,
        @SerialName("EstTime") val estTime: Int?,
        @SerialName("EstWeight") val estWeight: Float?,
    )
}
