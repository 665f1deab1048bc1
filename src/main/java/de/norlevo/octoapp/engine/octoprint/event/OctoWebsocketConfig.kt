package de.norlevo.octoapp.engine.octoprint.event

import kotlin.time.Duration.Companion.seconds

internal object OctoWebsocketConfig {
    /**
     * Without any response for this long, a failing transport reports itself disconnected at once.
     */
    val shotNoMessageTimeout = 10.seconds
}
