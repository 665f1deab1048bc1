package de.norlevo.octoapp.engine.moonraker.dto

import kotlinx.serialization.Serializable

@Serializable
data class MoonrakerSystemInfo(
    val result: MoonrakerResult<SystemInfo>
) {
    @Serializable
    data class SystemInfo(
        val instanceIds: InstanceIds,
    ) {
        /**
         * Either id may be absent from the response; missing keys decode as null.
         */
        @Serializable
        data class InstanceIds(
            val klipper: String? = null,
            val moonraker: String? = null,
        )
    }
}
