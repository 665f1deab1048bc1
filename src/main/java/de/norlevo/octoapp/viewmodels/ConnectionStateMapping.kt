/*
 * Turns a flow of active printer, optional Connected event and banner flag into ConnectionState
 * values, one per input element.
 */
package de.norlevo.octoapp.viewmodels

import de.norlevo.octoapp.base.data.models.PrinterConfigurationV3
import de.norlevo.octoapp.base.data.models.getColors
import de.norlevo.octoapp.engine.models.event.Event
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

internal fun BaseOrchestratorViewModelCore.connectionStates(input: Flow<Triple<PrinterConfigurationV3, Event.Connected?, Boolean>>) = input.map { (activePrinter, connectedEvent, showActiveInstanceFlag) ->
    BaseOrchestratorViewModelCore.ConnectionState(
        now = appOpenTime.value,
        connectionType = connectedEvent?.connectionType,
        prefix = activePrinter.label,
        colors = activePrinter.getColors(),
        showLabelInBanner = showActiveInstanceFlag
    )
}
