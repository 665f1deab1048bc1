/*
 * Switches the orchestrator's manual navigation to the repair screen for the broken printer.
 */
package de.norlevo.octoapp.viewmodels

import de.norlevo.octoapp.base.exceptions.BrokenSetupException

import kotlin.time.Clock

internal class RepairNavigationAction(
    private val core: BaseOrchestratorViewModelCore,
    private val error: Throwable
) : () -> Unit {

    override fun invoke() {
        // The cast throws ClassCastException unless error is a BrokenSetupException, and the pair
        // carries the current system time.
        core.manualNavigationState.value = BaseOrchestratorViewModelCore.NavigationState.Repair(
            (error as BrokenSetupException).instance.id
        ) to Clock.System.now()
    }
}
