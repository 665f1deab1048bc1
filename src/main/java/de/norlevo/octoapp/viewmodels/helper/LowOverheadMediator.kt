package de.norlevo.octoapp.viewmodels.helper

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Hands fast-changing data (webcam frames, the G-code preview's render context) from a view-model
 * core to its view without a new state per item: the state holds the mediator, which equals only
 * itself, and the view reads [data].
 */
class LowOverheadMediator<T>(initial: T) {
    private val mutableData = MutableStateFlow(initial)
    val data: StateFlow<T> = mutableData.asStateFlow()

    fun publishData(data: T) {
        mutableData.value = data
    }
}
