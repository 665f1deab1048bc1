/*
 * Converts each throwable from the input flow into an ErrorEvent for a dialog, logging a warning
 * before building it.
 */
package de.norlevo.octoapp.viewmodels

import de.norlevo.octoapp.base.exceptions.BrokenSetupException
import de.norlevo.octoapp.base.ext.composeErrorMessage
import de.norlevo.octoapp.base.ext.composeMessageStack
import io.github.aakira.napier.Napier
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

internal fun BaseOrchestratorViewModelCore.errorEventsFor(input: Flow<Throwable>) = input.map { throwable ->
    Napier.w(tag = tag, message = "Showing error dialog for ${throwable::class.simpleName} (${throwable.message})")
    BaseOrchestratorViewModelCore.ErrorEvent(
        message = throwable.composeErrorMessage(),
        messageStack = throwable.composeErrorMessage().toString(),
        messageStackLong = throwable.composeMessageStack(),
        messageStackShort = throwable.composeMessageStack().toString(),
        action = throwable.takeIf { it is BrokenSetupException && it.needsRepair }?.errorEventRepairAction(this)
    )
}
