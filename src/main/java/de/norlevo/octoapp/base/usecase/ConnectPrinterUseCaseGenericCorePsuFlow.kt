/*
 * Relays either a single null, when no printer configuration is given, or a retried PSU flow built
 * from core and configuration.
 */
package de.norlevo.octoapp.base.usecase

import de.norlevo.octoapp.base.data.models.PrinterConfigurationV3
import de.norlevo.octoapp.sharedcommon.ext.sharedIO
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.retry

internal suspend fun FlowCollector<Any?>.emitPsuFlow(core: ConnectPrinterUseCaseGenericCore, c: PrinterConfigurationV3?) = emitAll(
    when {
        // A missing configuration emits exactly one null, then completes.
        c == null -> flowOf(null)
        else -> flow(psuFlowBlock(core, c))
            .onCompletion(psuFlowCompletion(core))
            .retry(predicate = psuFlowRetry(core))
            .flowOn(Dispatchers.sharedIO)
    }
)
