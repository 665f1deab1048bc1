package de.norlevo.octoapp.base.data.repository

import de.norlevo.octoapp.base.data.models.GcodeHistoryItem
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update

/**
 * The G-code commands sent recently, offered as shortcuts: the last [MaxItems] distinct ones of
 * each printer, newest first, for as long as the app runs.
 */
class GcodeHistoryRepository {

    private companion object {
        const val MaxItems = 10
    }

    private val items = MutableStateFlow(emptyMap<String, List<GcodeHistoryItem>>())

    fun history(instanceId: String): Flow<List<GcodeHistoryItem>> = items.map { it[instanceId].orEmpty() }

    fun record(instanceId: String, command: String) = items.update { all ->
        val list = all[instanceId].orEmpty()
        all + (instanceId to (listOf(GcodeHistoryItem(command)) + list.filter { it.command != command }).take(MaxItems))
    }
}
