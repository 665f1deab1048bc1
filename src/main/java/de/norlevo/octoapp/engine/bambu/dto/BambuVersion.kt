package de.norlevo.octoapp.engine.bambu.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A payload without a "module" key decodes with module set to null rather than an empty list, so
 * callers must handle both null and empty.
 */
@Serializable
data class BambuVersion(
    val module: List<Module>? = null
) {
    /**
     * The underscored JSON keys are mapped to camelCase properties through SerialName, while name
     * and sn are read under their own names.
     */
    @Serializable
    data class Module(
        @SerialName("hw_ver")
        val hwVer: String? = null,
        @SerialName("project_name")
        val projectName: String? = null,
        val name: String? = null,
        val sn: String? = null,
        @SerialName("sw_ver")
        val swVer: String? = null,
        // Required in the payload, but may be null
        @SerialName("product_name")
        val productName: String?
    )
}
