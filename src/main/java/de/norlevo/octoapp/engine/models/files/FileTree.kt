/*
 * Collects every file in a tree, depth-first, under a one-second coroutine timeout plus a
 * 1.1-second clock check at each node.
 */
package de.norlevo.octoapp.engine.models.files

import kotlin.time.Clock
import kotlin.time.DurationUnit
import kotlin.time.Instant
import kotlin.time.toDuration
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout

/**
 * Timeout cancellation is rethrown as a plain Exception, so callers see a failure and not a
 * cancellation.
 */
suspend fun FileReference.flatten() = try {
    withTimeout(1.toDuration(DurationUnit.SECONDS)) {
        flattenInternal(Clock.System.now())
    }
} catch (e: TimeoutCancellationException) {
    throw Exception("Timed out flattening file structure (1)")
}

fun FileReference.flattenInternal(start: Instant): List<FileReference.File> {
    // Guards against runaway recursion in case the coroutine timeout cannot interrupt the blocking walk
    if (Clock.System.now() - start > 1.1.toDuration(DurationUnit.SECONDS)) {
        throw Exception("Timed out flattening file structure (2)")
    }
    return when (this) {
        is FileReference.File -> listOf(this)
        is FileReference.Folder -> children?.map { it.flattenInternal(start) }?.flatten() ?: emptyList()
        else -> emptyList()
    }
}
