package de.norlevo.octoapp.viewmodels

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

// Forwards every value of the latest inner flow.
internal class EmitAllTransform {
    /**
     * The value must be a Flow, or the cast throws ClassCastException.
     */
    suspend operator fun invoke(collector: FlowCollector<Any>, value: Any) = collector.emitAll(value as Flow<Any>)
}
