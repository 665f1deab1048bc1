/*
 * Forwards each preferences snapshot downstream as its moveDuringPrint value, passing repeated
 * values through unfiltered.
 */
package de.norlevo.octoapp.menu.main.settings

import de.norlevo.octoapp.base.OctoPreferences
import kotlinx.coroutines.flow.FlowCollector

class AllowMoveWhilePrintingStateFlowCollector(
    private val collector: FlowCollector<Boolean>,
) : FlowCollector<OctoPreferences> {
    override suspend fun emit(value: OctoPreferences) {
        collector.emit(value.moveDuringPrint)
    }
}
