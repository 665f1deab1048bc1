package de.norlevo.octoapp.viewmodels

import kotlinx.coroutines.flow.FlowCollector

/**
 * Emits null, meaning no manual probe state is available.
 */
private suspend fun FlowCollector<KlipperBedLevelSupportViewModelCore.State.ManualProbe?>.emitEmpty() = emit(null)
