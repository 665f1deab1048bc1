package de.norlevo.octoapp.engine.centauri.dto.framework

import de.norlevo.octoapp.engine.framework.connection.PrinterStatus
import kotlinx.serialization.Serializable

/**
 * Declares no properties of its own, so it serializes as an empty object. The state lives in the
 * nested Attributes.
 */
@Serializable
class CentauriStatus : PrinterStatus {

    /**
     * Every field is nullable and defaults to null, so a payload that reports only some keys still
     * decodes. In backfill the receiver is the newer snapshot and wins wherever it is non-null.
     * Null means "not reported", so an update can never clear a field back to null. An empty list
     * is non-null and replaces the older list. devicesStatus is merged one level deeper instead of
     * replaced. A newer one is backfilled from the older one, or from a default DevicesStatus when
     * the older has none, and a missing newer one keeps the older.
     */
    @Serializable
    class Attributes(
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
    ) {

        /**
         * Fills every field that is missing here with the value from [olderAttributes].
         */
        @Suppress("VariableNaming", "CyclomaticComplexMethod")
        infix fun backfill(olderAttributes: Attributes) = Attributes(
            name = name ?: olderAttributes.name,
            machineName = machineName ?: olderAttributes.machineName,
            brandName = brandName ?: olderAttributes.brandName,
            protocolVersion = protocolVersion ?: olderAttributes.protocolVersion,
            firmwareVersion = firmwareVersion ?: olderAttributes.firmwareVersion,
            xyzSize = xyzSize ?: olderAttributes.xyzSize,
            mainboardIp = mainboardIp ?: olderAttributes.mainboardIp,
            mainboardMac = mainboardMac ?: olderAttributes.mainboardMac,
            mainboardId = mainboardId ?: olderAttributes.mainboardId,
            sdcpStatus = sdcpStatus ?: olderAttributes.sdcpStatus,
            maximumCloudSdcpServicesAllowed = maximumCloudSdcpServicesAllowed ?: olderAttributes.maximumCloudSdcpServicesAllowed,
            numberOfCloudSdcpServicesConnected = numberOfCloudSdcpServicesConnected ?: olderAttributes.numberOfCloudSdcpServicesConnected,
            numberOfVideoStreamConnected = numberOfVideoStreamConnected ?: olderAttributes.numberOfVideoStreamConnected,
            maximumVideoStreamAllowed = maximumVideoStreamAllowed ?: olderAttributes.maximumVideoStreamAllowed,
            networkStatus = networkStatus ?: olderAttributes.networkStatus,
            usbDiskStatus = usbDiskStatus ?: olderAttributes.usbDiskStatus,
            capabilities = capabilities ?: olderAttributes.capabilities,
            supportFileType = supportFileType ?: olderAttributes.supportFileType,
            devicesStatus = devicesStatus?.backfill(olderAttributes.devicesStatus ?: DevicesStatus())
                ?: olderAttributes.devicesStatus,
            cameraStatus = cameraStatus ?: olderAttributes.cameraStatus,
            remainingMemory = remainingMemory ?: olderAttributes.remainingMemory,
            tlpNoCapPos = tlpNoCapPos ?: olderAttributes.tlpNoCapPos,
            tlpStartCapPos = tlpStartCapPos ?: olderAttributes.tlpStartCapPos,
            tlpInterLayers = tlpInterLayers ?: olderAttributes.tlpInterLayers,
        )
    }
}
