/*
 * Holds the MCU firmware version strings from a Moonraker status update and merges a partial
 * update into the previous state one field at a time, keeping each newer non-null value.
 */
package de.norlevo.octoapp.engine.moonraker.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Even when mcu is null, backFillWithPrevious returns a non-null Mcu, whose fields may both be
 * null.
 */
@Serializable
data class MoonrakerMcu(
    val mcu: Mcu? = null,
) : MoonrakerStatusItem {
    /**
     * Both fields default to null so that partial JSON updates still deserialize.
     */
    @Serializable
    data class Mcu(
        @SerialName("mcu_build_versions") val mcuBuildVersions: String? = null,
        @SerialName("mcu_version") val mcuVersion: String? = null
    )

    /**
     * When previous is not a MoonrakerMcu, version fields missing from this update stay null.
     */
    override fun backFillWithPrevious(previous: MoonrakerStatusItem): MoonrakerMcu =
        copy(
            mcu = Mcu(
                mcuBuildVersions = mcu?.mcuBuildVersions ?: (previous as? MoonrakerMcu)?.mcu?.mcuBuildVersions,
                mcuVersion = mcu?.mcuVersion ?: (previous as? MoonrakerMcu)?.mcu?.mcuVersion
            )
        )
}
