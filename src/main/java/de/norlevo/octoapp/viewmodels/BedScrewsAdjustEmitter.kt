package de.norlevo.octoapp.viewmodels

import kotlinx.coroutines.flow.FlowCollector

/**
 * Emits null, meaning no bed screws adjust state is available.
 */
private suspend fun FlowCollector<KlipperBedLevelSupportViewModelCore.State.BedScrewsAdjust?>.emitEmpty() = emit(null)
