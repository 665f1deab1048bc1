/*
 * Holds the job history list decoded from a Centauri response, with each PascalCase JSON key
 * mapped to a camelCase property via SerialName. Entries are plain data classes that carry no
 * decoding logic of their own.
 */
package de.norlevo.octoapp.engine.centauri.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The list property has no default and is not nullable, so decoding requires the HistoryDetailList
 * key to be present.
 */
@Serializable
data class CentauriHistoryDetailsList(
    @SerialName("HistoryDetailList")
    val jobs: List<CentauriHistoryDetails>
) {
    /**
     * Every field is nullable, so a JSON null in any of them decodes without error. Status and
     * reason codes stay raw integers.
     */
    @Serializable
    data class CentauriHistoryDetails(
        @SerialName("Thumbnail")
        val thumbnail: String?,
        @SerialName("TaskName")
        val taskName: String?,
        @SerialName("BeginTime")
        val beginTime: Long?,
        @SerialName("EndTime")
        val endTime: Long?,
        @SerialName("TaskStatus")
        val taskStatus: Int?,
        @SerialName("SliceInformation")
        val sliceInformation: SliceInformation?,
        @SerialName("AlreadyPrintLayer")
        val alreadyPrintLayer: Int?,
        @SerialName("TaskId")
        val taskId: String?,
        @SerialName("MD5")
        val md5: String?,
        @SerialName("CurrentLayerTalVolume")
        val currentLayerTalVolume: Double?,
        @SerialName("TimeLapseVideoStatus")
        val timeLapseVideoStatus: Int?,
        @SerialName("TimeLapseVideoUrl")
        val timeLapseVideoUrl: String?,
        @SerialName("TimeLapseVideoSize")
        val timeLapseVideoSize: Long?,
        @SerialName("TimeLapseVideoDuration")
        val timeLapseVideoDuration: Int?,
        @SerialName("ErrorStatusReason")
        val errorStatusReason: Int?
    )

    /**
     * Declares no properties, so none of the slice data is retained.
     */
    @Serializable
    class SliceInformation
}
