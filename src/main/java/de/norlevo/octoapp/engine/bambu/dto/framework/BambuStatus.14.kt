package de.norlevo.octoapp.engine.bambu.dto.framework

import de.norlevo.octoapp.engine.framework.connection.PrinterStatus
import kotlinx.serialization.Serializable

/**
 * Every property is nullable with a null default, so a payload missing any key still decodes, and
 * the absent fields read as null.
 */
@Serializable
internal class BambuStatus : PrinterStatus {
    /**
     * Private body properties are still part of the serialized form, because kotlinx.serialization
     * includes backing fields whatever their visibility.
     */
    private val forceUpgrade: Boolean? = null
    private val online: Online? = null
    private val sequenceId: String? = null

    @Serializable
    data class Online(
        val ahb: Boolean? = null,
        val rfid: Boolean? = null,
        val version: Int? = null,
    )

    @Serializable
    data class UpgradeState(
        val ahbNewVersionNumber: String? = null,
        val amsNewVersionNumber: String? = null,
        val consistencyRequest: Boolean? = null,
        val disState: Int? = null,
        val errCode: Int? = null,
        val forceUpgrade: Boolean? = null,
        val message: String? = null,
        val module: String? = null,
        val newVersionState: Int? = null,
        val otaNewVersionNumber: String? = null,
        val progress: String? = null,
        val sequenceId: Int? = null,
        val status: String? = null,
    )
}
