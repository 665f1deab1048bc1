package de.norlevo.octoapp.viewmodels

import de.norlevo.octoapp.engine.models.event.Message
import de.norlevo.octoapp.engine.models.files.FileReference
import kotlinx.coroutines.flow.FlowCollector

/**
 * A flow map that maps the current message to a file
 */
internal class QuickPrintFileMapCollector<T>(
    private val downstream: FlowCollector<@JvmSuppressWildcards FileReference.File?>
) : FlowCollector<@JvmSuppressWildcards T> {

    override suspend fun emit(value: T) {
        // Each value must be a Message.Current, or the cast throws. A message without a job emits
        // null rather than being skipped.
        downstream.emit((value as Message.Current).job?.file)
    }

}
