package de.norlevo.octoapp.engine.moonraker.dto

import kotlinx.serialization.Serializable

@Serializable
data class MoonrakerMainsailDatabase(
    private val namespace: String,
    private val key: String,
    private val username: String?,
    private val value: View,
) {


    /**
     * Both fields lack defaults, so decoding throws when either object is missing.
     */
    @Serializable
    data class View(
        private val gcodefiles: Gcodefiles,
        private val tempchart: Tempchart,
    ) {
        /**
         * Every field defaults to null, so absent keys still decode.
         */
        @Serializable
        data class Gcodefiles(
            val countPerPage: Int? = null,
            val hideMetadataColumns: List<String?>? = null,
            val orderMetadataColumns: List<String?>? = null,
            val sortBy: String? = null,
            val sortDesc: Boolean? = null
        )

        @Serializable
        data class Tempchart(
            val autoscale: Boolean? = null,
        )
    }
}
