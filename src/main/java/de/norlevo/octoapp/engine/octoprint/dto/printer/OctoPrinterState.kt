/*
 * Models a printer status snapshot for kotlinx serialization: a State with optional text and
 * Flags, plus component temperatures keyed by string. Every property has a default, so an absent
 * field decodes as null text, false flags or an empty map.
 */
package de.norlevo.octoapp.engine.octoprint.dto.printer

import kotlinx.serialization.Serializable

@Serializable
data class OctoPrinterState(
    val state: State = State(),
    val temperature: Map<String, OctoComponentTemperature> = mapOf(),
) {

    @Serializable
    data class State(
        val text: String? = null,
        val flags: Flags = Flags(),
    )

    /**
     * Each flag is a separate boolean, and nothing here keeps them consistent, so several can be
     * true together.
     */
    @Serializable
    data class Flags(
        val operational: Boolean = false,
        val paused: Boolean = false,
        val printing: Boolean = false,
        val cancelling: Boolean = false,
        val pausing: Boolean = false,
        val sdReady: Boolean = false,
        val error: Boolean = false,
        val ready: Boolean = false,
        val finishing: Boolean = false,
        val resuming: Boolean = false,
        val closedOrError: Boolean = false,
    )
}
