/*
 * Decoded torch and lights state; each defaults to false when absent from the response.
 */
package de.norlevo.octoapp.engine.octoprint.dto.plugins.ws281x

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class WS281xResponse(
    @SerialName("torch_on") val torchOn: Boolean = false,
    @SerialName("lights_on") val lightsOn: Boolean = false,
)
