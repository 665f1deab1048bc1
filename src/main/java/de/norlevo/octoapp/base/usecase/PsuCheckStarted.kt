/*
 * Logs the start of a PSU check, then emits a first PsuState with no plugin and PSU commands
 * neither available nor used.
 */
package de.norlevo.octoapp.base.usecase

import de.norlevo.octoapp.base.usecase.ConnectPrinterUseCaseOctoPrintCore.PsuState

import io.github.aakira.napier.Napier

import kotlinx.coroutines.flow.FlowCollector

internal suspend fun FlowCollector<PsuState?>.psuCheckStarted(
    core: ConnectPrinterUseCaseOctoPrintCore
) {
    Napier.i("Start PSU check", tag = core.tag)
    // Collectors get a state that marks PSU commands as unusable.
    emit(
        PsuState(
            usePsForCommands = false,
            commandsAvailable = false,
            plugin = null
        )
    )
}
