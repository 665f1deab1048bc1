package de.norlevo.octoapp.engine.api

import de.norlevo.octoapp.engine.dto.SpoolmanSpool
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async

// Starts loading the spools concurrently within this scope
internal fun CoroutineScope.loadSpoolsAsync(api: BaseMoonrakerSpoolmanApi): Deferred<List<SpoolmanSpool>> =
    async { api.loadSpools() }
