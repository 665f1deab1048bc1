package de.norlevo.octoapp.base

import io.github.aakira.napier.Napier

/**
 * Records what users do in the app, as events written to the app's log.
 */
object OctoAnalytics {

    fun logEvent(event: Event) {
        Napier.i(tag = "OctoAnalytics", message = "Event: ${event.name}")
    }

    enum class Event {
        SupportFromErrorDetails,
        RemoteConfigScreenOpened,
        OctoEverywhereServiceAtPosition1,
        ObicoServiceAtPosition1,
        OctoEverywhereServicePresented,
        ObicoServicePresented,
        NgrokServicePresented,
    }
}
