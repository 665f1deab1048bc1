/*
 * Merges several nullable bed-level state flows into one non-null state stream. Each collect
 * builds a new combine over the given flows, logs the latest values and emits the chosen state.
 */
package de.norlevo.octoapp.viewmodels

import io.github.aakira.napier.Napier
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.combine

class BedLevelStateFlow(
    private vararg val flows: Flow<KlipperBedLevelSupportViewModelCore.State?>
) : Flow<KlipperBedLevelSupportViewModelCore.State> {
    override suspend fun collect(collector: FlowCollector<KlipperBedLevelSupportViewModelCore.State>) {
        // combine emits only after every flow has emitted once, then recomputes on each new value.
        // With flows A, B, where A holds a state and B holds null, A's state is emitted.
        combine(*flows, transform = { states ->
            Napier.d(tag = "KlipperBedLevelSupportViewModelCore", message = "states=${states.joinToString()}")
            // The last non-null state wins, falling back to Idle
            states.lastOrNull { it != null } ?: KlipperBedLevelSupportViewModelCore.State.Idle
        }).collect(collector)
    }
}
