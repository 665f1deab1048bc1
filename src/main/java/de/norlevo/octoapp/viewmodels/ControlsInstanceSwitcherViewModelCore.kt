/*
 * Decides whether the quick instance switcher is shown, recomputing whenever the "quick_switch"
 * feature flag or the configured instance list changes.
 */
package de.norlevo.octoapp.viewmodels

import de.norlevo.octoapp.base.billing.BillingManager
import de.norlevo.octoapp.base.di.SharedBaseInjector
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine

class ControlsInstanceSwitcherViewModelCore : BaseViewModelCore(instanceId = "") {

    data class State(
        val shown: Boolean
    )

    private val configRepository = SharedBaseInjector.get().printerConfigRepository
    val state: Flow<State> = combine(
        BillingManager.isFeatureEnabledFlow("quick_switch"),
        configRepository.allInstanceInformationFlow()
    ) { enabled, allInstances ->
        val shown = enabled && allInstances.size > 1
        State(shown = shown)
    }
}
