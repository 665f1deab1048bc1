package de.norlevo.octoapp.engine.api

import de.norlevo.octoapp.engine.dto.SpoolmanSpool
import kotlinx.coroutines.coroutineScope

// Loads spools and selection in parallel, then waits for spools first and selection second
suspend fun BaseMoonrakerSpoolmanApi.getMaterialsPair(): Pair<List<SpoolmanSpool>, Map<String, Int?>> = coroutineScope {
    val spools = loadSpoolsAsync(this@getMaterialsPair)
    // Both loads start before any await, so they overlap.
    val selection = loadSelectionAsync(this@getMaterialsPair)
    // If either load fails, coroutineScope cancels the other and rethrows the failure.
    spools.await() to selection.await()
}
