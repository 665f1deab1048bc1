package de.norlevo.octoapp.engine.bambu.dto.framework

import de.norlevo.octoapp.engine.framework.connection.PrinterStatus
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Without defaults, sequenceId and taskId must both be present to decode.
 */
@Serializable
internal class BambuStatus(
    private val sequenceId: String,
    private val taskId: String
) : PrinterStatus {

    /**
     * Every field defaults to null, so decoding tolerates any missing key.
     */
    @Serializable
    data class Upload(
        @SerialName("file_size")
        val fileSize: Int? = null,
        @SerialName("finish_size")
        val finishSize: Int? = null,
        val message: String? = null,
        @SerialName("oss_url")
        val ossUrl: String? = null,
        val progress: Int? = null,
        @SerialName("sequence_id")
        val sequenceId: String? = null,
        val speed: Int? = null,
        val status: String? = null,
        @SerialName("task_id")
        val taskId: String? = null,
        @SerialName("time_remaining")
        val timeRemaining: Int? = null,
        @SerialName("trouble_id")
        val troubleId: String? = null
    )

    /**
     * tag_uid matches its key as written, so it needs no SerialName.
     */
    @Serializable
    data class VtTray(
        val id: Long? = null,
        val tag_uid: String? = null,
    )
}
