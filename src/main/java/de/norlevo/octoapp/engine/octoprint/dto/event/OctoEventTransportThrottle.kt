/*
 * Serializable throttle setting whose value defaults to 1 and which can encode itself as JSON.
 */
package de.norlevo.octoapp.engine.octoprint.dto.event

import de.norlevo.octoapp.engine.framework.json.engineJson
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString

@Serializable
data class OctoEventTransportThrottle(
    val throttle: Int = 1
) {

    /**
     * Encodes with the shared engineJson instance, so the output follows its settings.
     */
    fun toMessageJson() = engineJson.encodeToString(this)
}
