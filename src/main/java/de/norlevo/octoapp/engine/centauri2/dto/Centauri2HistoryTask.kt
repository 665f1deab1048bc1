/*
 * Holds one history task record decoded with kotlinx.serialization, mapping each snake_case JSON
 * key named in SerialName to a camelCase property.
 */
package de.norlevo.octoapp.engine.centauri2.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property is nullable and defaults to null, so a payload that leaves out any key still
 * decodes, with that field left null.
 */
@Serializable
data class Centauri2HistoryTask(
    @SerialName("begin_time") val beginTime: Long? = null,
    @SerialName("end_time") val endTime: Long? = null,
    @SerialName("task_name") val taskName: String? = null,
    @SerialName("task_status") val taskStatus: Int? = null,
    @SerialName("time_lapse_video_duration") val timelapseVideoDuration: Long? = null,
    @SerialName("time_lapse_video_size") val timelapseVideoSize: Int? = null,
    @SerialName("time_lapse_video_status") val timelapseVideoStatus: Int? = null,
    @SerialName("time_lapse_video_url") val timelapseVideoUrl: String? = null,
)
