package de.norlevo.octoapp.viewmodels

import de.norlevo.octoapp.base.data.models.PrinterConfigurationV3
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlin.time.Duration.Companion.milliseconds

private suspend fun FlowCollector<Pair<Boolean, Map<String, PrinterConfigurationV3>>>.emitSplashFlow(
    printersToPair: Map<String, PrinterConfigurationV3>
) = emitAll(
    flow {
        // The same printers are sent with the flag true, then false after 270 ms, so true stays
        // current for at least that long.
        emit(true to printersToPair)
        delay(270.milliseconds)
        emit(false to printersToPair)
    }
)
