package de.norlevo.octoapp.base.network

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.emptyFlow

/**
 * With a null id this emits nothing and returns at once.
 */
suspend fun FlowCollector<Any?>.emitCachedMessages(provider: PrinterEngineProvider, id: String?) = emitAll(
    id?.let { provider.createCacheMessageFlow(it) }
        ?: emptyFlow()
)
