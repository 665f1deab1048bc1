package de.norlevo.octoapp.viewmodels

import de.norlevo.octoapp.base.data.models.PrinterConfigurationV3
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Each collect runs the upstream again through a new DelayedSplashCollector, so the rewrite and
 * delay happen in the collector's coroutine.
 */
internal class DelayedSplashFlow(
    private val upstream: Flow<Triple<Boolean, Map<String, PrinterConfigurationV3>, Boolean>>,
    private val core: SignInViewModelCore
) : Flow<Triple<Boolean, Map<String, PrinterConfigurationV3>, Boolean>> {
    override suspend fun collect(collector: FlowCollector<Triple<Boolean, Map<String, PrinterConfigurationV3>, Boolean>>) = upstream.collect(
        DelayedSplashCollector(collector, core)
    )
}
