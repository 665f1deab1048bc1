package de.norlevo.octoapp.engine.centauri.dto.framework

import de.norlevo.octoapp.engine.framework.connection.PrinterStatus
import kotlin.time.Instant
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a payload without attributes, status or timestamp still
 * decodes; an absent timestamp stays null.
 */
@Serializable
data class CentauriStatus(
    val attributes: Attributes = Attributes(),
    val status: Status = Status(),
    val timestamp: Instant? = null,
) : PrinterStatus {

    // Fills values missing in this status with the ones from the previous status
    fun backfillWith(previous: CentauriStatus): CentauriStatus = copy(
        status = status.backfill(previous.status),
        attributes = attributes.backfill(previous.attributes),
    )

    /**
     * Each field is nullable and defaults to null, so a partial payload decodes and null marks a
     * value as missing, the case backfillWith fills from the previous status.
     */
    @Serializable
    data class Attributes(
        val name: String? = null,
        val machineName: String? = null,
        val brandName: String? = null,
        val protocolVersion: String? = null,
        val firmwareVersion: String? = null,
        val xyzSize: String? = null,
        val mainboardIp: String? = null,
        val mainboardMac: String? = null,
        val mainboardId: String? = null,
        val sdcpStatus: Int? = null,
        val maximumCloudSdcpServicesAllowed: Int? = null,
        val numberOfCloudSdcpServicesConnected: Int? = null,
        val numberOfVideoStreamConnected: Int? = null,
        val maximumVideoStreamAllowed: Int? = null,
        val networkStatus: String? = null,
        val usbDiskStatus: Int? = null,
        val capabilities: List<String>? = null,
        val supportFileType: List<String>? = null,
        val devicesStatus: DevicesStatus? = null,
        val cameraStatus: Int? = null,
        val remainingMemory: Long? = null,
        val tlpNoCapPos: Int? = null,
        val tlpStartCapPos: Int? = null,
        val tlpInterLayers: Int? = null,
    )

}
