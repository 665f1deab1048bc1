package de.norlevo.octoapp.engine.moonraker.api

import io.github.aakira.napier.Napier
import kotlinx.coroutines.delay
import kotlin.time.Duration.Companion.seconds

/**
 * Always answers true, after logging the error and waiting three seconds.
 */
private suspend fun handleIsOnFlowError(t: Throwable): Boolean {
    Napier.e(tag = "MoonrakerApiPowerDevice", message = "Failed to get power device state", throwable = t)
    delay(3.seconds)
    return true
}

/**
 * Keeps the polling of a device's state going after failures.
 */
internal fun isOnFlowRetry(): suspend (Throwable) -> Boolean = ::handleIsOnFlowError
