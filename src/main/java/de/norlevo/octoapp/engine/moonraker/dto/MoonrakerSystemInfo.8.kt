package de.norlevo.octoapp.engine.moonraker.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * No defaults here: decoding fails if jsonrpc or result is missing.
 */
@Serializable
data class MoonrakerSystemInfo(
    @SerialName("jsonrpc") val jsonrpc: String,
    @SerialName("result") val result: SysInfoResult
) {
    @Serializable
    data class SysInfoResult(
        @SerialName("system_info") val systemInfo: SystemInfo,
    )

    @Serializable
    data class SystemInfo(
        @SerialName("python") val python: Python,
    ) {
        /**
         * Both fields default to null, so responses lacking either key still decode.
         */
        @Serializable
        data class Python(
            @SerialName("version") val version: List<String>? = null,
            @SerialName("version_string") val versionString: String? = null
        )
    }
}
