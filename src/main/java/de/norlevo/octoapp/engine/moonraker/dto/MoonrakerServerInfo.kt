/*
 * Models a JSON object as a serializable data class, mapping snake_case keys to camelCase
 * properties through SerialName.
 */
package de.norlevo.octoapp.engine.moonraker.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property is nullable and defaults to null, so an object that lacks any of these keys still
 * decodes, with the missing fields read as null rather than failing.
 */
@Serializable
data class MoonrakerServerInfo(
    @SerialName("api_version") val apiVersion: List<Int>? = null,
    @SerialName("api_version_string") val apiVersionString: String? = null,
    val components: List<String>? = null,
    @SerialName("failed_components") val failedComponents: List<String>? = null,
    @SerialName("klippy_connected") val klippyConnected: Boolean? = null,
    @SerialName("klippy_state") val klippyState: String? = null,
    @SerialName("missing_klippy_requirements") val missingKlippyRequirements: List<String>? = null,
    @SerialName("moonraker_version") val moonrakerVersion: String? = null,
    @SerialName("registered_directories") val registeredDirectories: List<String>? = null,
    val warnings: List<String>? = null,
    @SerialName("websocket_count") val websocketCount: Int? = null
)
