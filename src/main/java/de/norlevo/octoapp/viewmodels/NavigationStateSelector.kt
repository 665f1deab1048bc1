package de.norlevo.octoapp.viewmodels

import kotlin.time.Instant

internal class NavigationStateSelector {

    // The second state wins only if it is strictly newer than the first
    operator fun invoke(
        automatic: Pair<BaseOrchestratorViewModelCore.NavigationState, Instant>,
        manual: Pair<BaseOrchestratorViewModelCore.NavigationState, Instant>?
    ) = if (manual?.second?.takeIf { it > automatic.second } != null) {
        manual.first
    } else {
        // A null second pair or equal instants keep the first state, e.g. both at 10:00 means the
        // first wins.
        automatic.first
    }
}
