package de.norlevo.octoapp.viewmodels

import de.norlevo.octoapp.engine.models.event.Message
import de.norlevo.octoapp.engine.models.files.FileReference
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * A flow map that maps the current message to a file
 */
internal class QuickPrintFileMapFlow(
    private val upstream: Flow<Message>
) : Flow<@JvmSuppressWildcards FileReference.File?> {

    /**
     * Each upstream message emits exactly one file or null.
     */
    override suspend fun collect(collector: FlowCollector<@JvmSuppressWildcards FileReference.File?>) =
        upstream.collect(QuickPrintFileMapCollector(collector))

}
