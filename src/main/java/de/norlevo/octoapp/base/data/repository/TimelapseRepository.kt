/*
 * Keeps one status flow per printer id, created on first request. A collector that finds the value
 * still null fetches the status through that printer's timelapse API. updateConfig sends a changed
 * config and stores what the printer returns, which every collector of that id then sees.
 */
package de.norlevo.octoapp.base.data.repository

import de.norlevo.octoapp.base.network.PrinterEngineProvider
import de.norlevo.octoapp.engine.models.timelapse.TimelapseConfig
import de.norlevo.octoapp.engine.models.timelapse.TimelapseStatus
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.onStart

/**
 * The timelapse state of each printer: loaded on first observation, updated by [updateConfig].
 */
class TimelapseRepository(private val printerEngineProvider: PrinterEngineProvider) {

    private val states = mutableMapOf<String, MutableStateFlow<TimelapseStatus?>>()

    /**
     * Made under the map's lock, so concurrent callers for one id share one flow. Entries are
     * never removed.
     */
    private fun state(instanceId: String) = synchronized(states) { states.getOrPut(instanceId) { MutableStateFlow(null) } }

    private suspend fun load(instanceId: String) = printerEngineProvider.printer(instanceId).timelapseApi.getStatus().also {
        state(instanceId).value = it
    }

    /**
     * Null until the state is loaded.
     */
    fun getState(instanceId: String): Flow<TimelapseStatus?> = state(instanceId).onStart {
        if (state(instanceId).value == null) load(instanceId)
    }

    suspend fun updateConfig(instanceId: String, block: (TimelapseConfig) -> TimelapseConfig) {
        // Loads first if nothing is cached, so block changes the printer's current config, never a
        // missing one.
        val current = state(instanceId).value ?: load(instanceId)
        state(instanceId).value = printerEngineProvider.printer(instanceId).timelapseApi.updateConfig(block(current.config))
    }
}
