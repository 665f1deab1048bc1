package de.norlevo.octoapp.viewmodels

import kotlinx.coroutines.flow.FlowCollector

/**
 * Emits null, meaning no state of this bed levelling process is available.
 */
internal suspend fun <T : KlipperBedLevelSupportViewModelCore.State> FlowCollector<T?>.emitEmpty() = emit(null)
