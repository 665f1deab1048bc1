/*
 * Pipes the provider's cached message maps for an instance id into this collector.
 */
package de.norlevo.octoapp.base.network

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.emptyFlow
import kotlin.reflect.KClass

/**
 * A null id emits nothing and returns immediately.
 */
suspend fun FlowCollector<Map<KClass<*>, PrinterEngineProvider.MessageWrapper>>.emitCachedMessages(provider: PrinterEngineProvider, id: String?) = emitAll(
    id?.let { provider.createCacheMessageFlow(it) }
        ?: emptyFlow()
)
