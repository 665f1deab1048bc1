package de.norlevo.octoapp.viewmodels

import kotlin.time.Instant

internal class NavigationStateSelector {

    // The second state wins only if it is strictly newer than the first
    operator fun invoke(
        pair: Pair<BaseOrchestratorViewModelCore.NavigationState, Instant>,
        pair1: Pair<BaseOrchestratorViewModelCore.NavigationState, Instant>?
    ) = if (pair1?.second?.takeIf { it > pair.second } != null) {
        pair1.first
    } else {
        // A null second pair or equal instants keep the first state, e.g. both at 10:00 means the
        // first wins.
        pair.first
    }
}
