package de.norlevo.octoapp.base.usecase

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

/**
 * Forwards every printing state of the printer.
 */
internal suspend inline fun FlowCollector<PrintingState>.emitPrintingState(
    core: ConnectPrinterUseCaseOctoPrintCore,
    printer: String,
) = emitAll(core.isPrintingFlow(printer))
