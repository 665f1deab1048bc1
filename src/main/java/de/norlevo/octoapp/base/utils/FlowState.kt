package de.norlevo.octoapp.base.utils

/**
 * The state of a value that is loaded in the background.
 */
sealed class FlowState<T> {
    class Loading<T> : FlowState<T>()
    data class Ready<T>(val data: T) : FlowState<T>()
    data class Error<T>(val throwable: Throwable) : FlowState<T>()
}
