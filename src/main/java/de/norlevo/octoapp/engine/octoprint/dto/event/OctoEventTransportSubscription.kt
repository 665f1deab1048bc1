/*
 * Describes a serializable subscription request whose defaults turn on plugins, events and state
 * logs and leave state messages off. toMessageJson encodes it with the shared engineJson instance.
 */
package de.norlevo.octoapp.engine.octoprint.dto.event

import de.norlevo.octoapp.engine.framework.json.engineJson
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString

/**
 * Which messages the push connection delivers.
 */
@Serializable
data class OctoEventTransportSubscription(
    val subscribe: Subscribe = Subscribe(),
) {
    @Serializable
    data class Subscribe(
        val state: State = State(),
        val plugins: Boolean = true,
        val events: Boolean = true,
    ) {
        @Serializable
        data class State(
            val logs: Boolean = true,
            val messages: Boolean = false,
        )
    }

    /**
     * Whether default-valued fields appear in the output depends on engineJson's encodeDefaults
     * setting.
     */
    fun toMessageJson() = engineJson.encodeToString(this)
}
