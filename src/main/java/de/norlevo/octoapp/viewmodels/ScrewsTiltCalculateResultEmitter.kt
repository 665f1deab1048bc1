package de.norlevo.octoapp.viewmodels

import kotlinx.coroutines.flow.FlowCollector

/**
 * Emits null, meaning no screws tilt calculate result is available.
 */
private suspend fun FlowCollector<KlipperBedLevelSupportViewModelCore.State.ScrewsTiltCalculateResult?>.emitEmpty() = emit(null)
