/*
 * Describes a serialized payload that carries a list of file entries plus an Ack integer, with
 * SerialName mapping the JSON keys onto Kotlin property names.
 */
package de.norlevo.octoapp.engine.centauri.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CentauriFileList(
    @SerialName("FileList") val fileList: List<File>,
    @SerialName("Ack") val ack: Int,
) {
    /**
     * The metadata fields accept an explicit JSON null, but they have no defaults, so under
     * default Json settings each key must still be present.
     */
    @Serializable
    data class File(
        @SerialName("name") val path: String,
        val type: Int,
        @SerialName("CreateTime") val createTime: Long?,
        @SerialName("FileSize") val fileSize: Long?,
        @SerialName("LayerHeight") val layerHeight: Int?,
        @SerialName("TotalLayers") val totalLayers: Int?,
        @SerialName("EstFilamentLength") val estFilamentLength: Int?,
    )
}
