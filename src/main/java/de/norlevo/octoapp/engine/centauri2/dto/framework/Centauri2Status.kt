package de.norlevo.octoapp.engine.centauri2.dto.framework

import de.norlevo.octoapp.engine.framework.connection.PrinterStatus
import kotlinx.serialization.Serializable

@Serializable
data class Centauri2Status(
    val attributes: Attributes = Attributes(),
    val runtimeState: RuntimeState = RuntimeState(),
) : PrinterStatus {

    /**
     * Merges a new status over the previous one, so fields absent from this update keep their
     * earlier values.
     */
    fun backfillWith(previous: Centauri2Status) = copy(
        attributes = attributes.backfill(previous.attributes),
        runtimeState = runtimeState.backfill(previous.runtimeState),
    )

    @Serializable
    data class Attributes(
        val hostname: String? = null,
        val machineModel: String? = null,
        val sn: String? = null,
        val ip: String? = null,
        val mac: String? = null,
        val softwareVersion: SoftwareVersion? = null,
        val xyzSize: String? = null,
        val remainingMemory: Long? = null,
        val cameraConnected: Boolean? = null,
    ) {

        // Prefers otaVersion and falls back to mcuVersion. Null when softwareVersion is missing or
        // both versions are null.
        val displayVersion get() = softwareVersion?.let { listOfNotNull(it.otaVersion, it.mcuVersion).firstOrNull() }

        // A null field takes the previous value, so a null never clears a known one.
        // softwareVersion is replaced whole, not merged field by field.
        fun backfill(previous: Attributes) = Attributes(
            hostname = hostname ?: previous.hostname,
            machineModel = machineModel ?: previous.machineModel,
            sn = sn ?: previous.sn,
            ip = ip ?: previous.ip,
            mac = mac ?: previous.mac,
            softwareVersion = softwareVersion ?: previous.softwareVersion,
            xyzSize = xyzSize ?: previous.xyzSize,
            remainingMemory = remainingMemory ?: previous.remainingMemory,
            cameraConnected = cameraConnected ?: previous.cameraConnected
        )
    }


}
