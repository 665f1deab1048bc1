package de.norlevo.octoapp.engine.moonraker.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal class MoonrakerSystemInfo {

    @Serializable
    data class SystemInfo(
        private val distribution: Distribution? = null,
    ) {
        /**
         * Every field defaults to null, so a reply that leaves out any of these keys still
         * decodes.
         */
        @Serializable
        data class Distribution(
            val codename: String? = null,
            val id: String? = null,
            val like: String? = null,
            val name: String? = null,
            val version: String? = null,
            @SerialName("version_parts") val versionParts: VersionParts? = null,
        ) {
            /**
             * Parts stay strings, so values that are not plain numbers still decode.
             */
            @Serializable
            data class VersionParts(
                @SerialName("build_number") val buildNumber: String? = null,
                val major: String? = null,
                val minor: String? = null,
            )
        }
    }
}
