/*
 * Suspending block that ignores the coroutine scope it receives and runs doLoad once.
 */
package de.norlevo.octoapp.base.data.repository

import kotlinx.coroutines.CoroutineScope

internal class SyncEnsureLoadedBlock(
    private val doLoad: suspend () -> Unit,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        doLoad()
    }
}
