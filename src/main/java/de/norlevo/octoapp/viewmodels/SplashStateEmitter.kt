package de.norlevo.octoapp.viewmodels

import de.norlevo.octoapp.base.data.models.PrinterConfigurationV3

import kotlin.time.Clock
import kotlin.time.DurationUnit
import kotlin.time.toDuration

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector

// Splash wait state machine producing the discover flow's splash trigger.
// Emits splash visible → wait until SignInViewModelCore.splashUntil → splash hidden,
// but only while no configs are known; otherwise it emits splash hidden right away.
internal suspend fun kotlinx.coroutines.flow.FlowCollector<Boolean>.emitSplashState(
    configs: Map<String, PrinterConfigurationV3>,
) {
    // This is negative once splashUntil has passed, which skips the wait.
    val delay = SignInViewModelCore.splashUntil - Clock.System.now()
    if (delay > 0.toDuration(DurationUnit.SECONDS) && configs.isEmpty()) {
        emit(true)
        delay(delay)
    }
    // This is always emitted last, so collectors always end with the splash hidden.
    emit(false)
}
