package de.norlevo.octoapp.engine.api

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async

// Starts loading the spool selection concurrently within this scope
internal fun CoroutineScope.loadSelectionAsync(api: BaseMoonrakerSpoolmanApi): Deferred<Map<String, Int?>> =
    async { api.loadSelection() }
