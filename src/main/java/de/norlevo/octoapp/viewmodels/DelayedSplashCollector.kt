package de.norlevo.octoapp.viewmodels

import de.norlevo.octoapp.base.data.models.PrinterConfigurationV3
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector
import kotlin.time.Duration.Companion.milliseconds

internal class DelayedSplashCollector(
    private val collector: FlowCollector<Triple<Boolean, Map<String, PrinterConfigurationV3>, Boolean>>,
    private val core: SignInViewModelCore
) : FlowCollector<Triple<Boolean, Map<String, PrinterConfigurationV3>, Boolean>> {
    override suspend fun emit(value: Triple<Boolean, Map<String, PrinterConfigurationV3>, Boolean>) {
        val forceSplash = value.first
        val printersToPair = value.second
        val discoveryAllowed = value.third

        // Without network in splash and without stored printers, pass on right away with the flag cleared
        if (forceSplash && !core.allowNetworkInSplash && printersToPair.isEmpty()) {
            collector.emit(Triple(false, printersToPair, discoveryAllowed))
            return
        }

        // Each value waits 500 ms here, which also suspends the upstream until it is passed on.
        if (!core.allowNetworkInSplash) {
            delay(500.milliseconds)
        }

        // Every path except the early return forwards the flag as true, whatever flag came in.
        collector.emit(Triple(true, printersToPair, discoveryAllowed))
    }
}
