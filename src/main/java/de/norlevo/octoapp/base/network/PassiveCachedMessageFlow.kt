/*
 * Narrows a stream of cached-message maps to the one message stored under a given class key.
 */
package de.norlevo.octoapp.base.network

import de.norlevo.octoapp.engine.models.event.Message
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlin.reflect.KClass

class PassiveCachedMessageFlow(
    private val source: Flow<Map<KClass<*>, PrinterEngineProvider.MessageWrapper>>,
    private val clazz: KClass<*>,
) : Flow<Message?> {

    override suspend fun collect(collector: FlowCollector<Message?>) {
        source.collect {
            // Emits null when the map lacks that class, one emission per source map.
            collector.emit(it[clazz]?.message)
        }
    }

}
