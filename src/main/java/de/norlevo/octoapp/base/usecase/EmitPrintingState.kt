package de.norlevo.octoapp.base.usecase

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow

/**
 * The flow builder defers calling isPrintingFlow until the result is collected.
 */
internal suspend inline fun FlowCollector<PrintingState>.emitPrintingState(
    core: ConnectPrinterUseCaseOctoPrintCore,
    printer: String,
) = emitAll(flow { core.isPrintingFlow(printer) })
