package de.norlevo.octoapp.base.data.repository

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

/**
 * The extrusion lengths used recently, offered as shortcuts: the last [MaxItems] distinct ones,
 * newest first, for as long as the app runs.
 */
class ExtrusionHistoryRepository {

    private companion object {
        const val MaxItems = 5
    }

    private val items = MutableStateFlow(emptyList<Float>())

    val history: StateFlow<List<Float>> = items

    fun record(lengthMm: Float) = items.update { (listOf(lengthMm) + it.filter { l -> l != lengthMm }).take(MaxItems) }
}
