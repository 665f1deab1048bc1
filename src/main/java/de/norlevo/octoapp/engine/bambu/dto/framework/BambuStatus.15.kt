package de.norlevo.octoapp.engine.bambu.dto.framework

import de.norlevo.octoapp.engine.framework.connection.PrinterStatus
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every key defaults to null, so an absent field decodes without error.
 */
@Serializable
class BambuStatus(
    private val sequenceId: String? = null,
    private val taskId: String? = null,
    private val forceUpgrade: Boolean? = null,
) : PrinterStatus {

    @Serializable
    data class Upload(
        private val fileSize: Int? = null,
        private val finishSize: Int? = null,
        private val message: String? = null,
        private val ossUrl: String? = null,
        private val progress: Int? = null,
        private val sequenceId: String? = null,
        private val speed: Int? = null,
        private val status: String? = null,
        private val taskId: String? = null,
        private val timeRemaining: Int? = null,
        private val troubleId: String? = null,
    )

    /**
     * Keys are spelled out in snake_case. sequence_id decodes as Int here but as String in the
     * other two classes, and progress is a String, so don't share types across them.
     */
    @Serializable
    data class UpgradeState(
        @SerialName("ahb_new_version_number") val ahbNewVersionNumber: String? = null,
        @SerialName("ams_new_version_number") val amsNewVersionNumber: String? = null,
        @SerialName("consistency_request") val consistencyRequest: Boolean? = null,
        @SerialName("dis_state") val disState: Int? = null,
        @SerialName("err_code") val errCode: Int? = null,
        @SerialName("force_upgrade") val forceUpgrade: Boolean? = null,
        @SerialName("message") val message: String? = null,
        @SerialName("module") val module: String? = null,
        @SerialName("new_version_state") val newVersionState: Int? = null,
        @SerialName("ota_new_version_number") val otaNewVersionNumber: String? = null,
        @SerialName("progress") val progress: String? = null,
        @SerialName("sequence_id") val sequenceId: Int? = null,
        @SerialName("status") val status: String? = null,
    )
}
