/*
 * Logs the end of a PSU check under the core's log tag and emits nothing to the collector.
 */
package de.norlevo.octoapp.base.usecase

import de.norlevo.octoapp.base.usecase.ConnectPrinterUseCaseOctoPrintCore.PsuState

import io.github.aakira.napier.Napier

import kotlinx.coroutines.flow.FlowCollector

internal suspend fun FlowCollector<PsuState?>.psuCheckFinished(
    core: ConnectPrinterUseCaseOctoPrintCore,
    cause: Throwable?,
) {
    Napier.i("Finish PSU check", tag = core.tag)
}
