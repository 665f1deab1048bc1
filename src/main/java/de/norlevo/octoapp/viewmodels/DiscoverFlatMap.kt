package de.norlevo.octoapp.viewmodels

import de.norlevo.octoapp.base.data.models.NetworkService
import de.norlevo.octoapp.base.data.models.PrinterConfigurationV3
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

private suspend fun FlowCollector<List<NetworkService>>.emitDiscoverOrEmpty(
    it: Triple<Boolean, Map<String, PrinterConfigurationV3>, Boolean>,
    discoveryFlow: Flow<Triple<Boolean, Map<String, PrinterConfigurationV3>, Boolean>>,
    core: SignInViewModelCore
) {
    // Only a true first flag starts discoverMapFlow. Otherwise exactly one empty list is emitted.
    val (forceSplash, printersToPair, discoveryAllowed) = it
    emitAll(
        if (forceSplash) {
            discoverMapFlow(discoveryFlow, core, printersToPair, discoveryAllowed)
        } else {
            flowOf(emptyList())
        }
    )
}
