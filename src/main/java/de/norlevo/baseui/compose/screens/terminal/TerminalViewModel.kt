/*
 * Defines the interface the terminal screen reads from. It also wraps TerminalViewModelCore for
 * one printer instance: state and shortcuts are taken from the core once at construction, and each
 * action is passed straight through to the core.
 */
package de.norlevo.baseui.compose.screens.terminal

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import de.norlevo.baseui.utils.ViewModelWithCore
import de.norlevo.octoapp.viewmodels.TerminalViewModelCore

/**
 * What the terminal shows and the actions it offers, for the screen and its previews.
 */
interface TerminalController {
    val data: TerminalViewModelCore.State
    suspend fun clear()
    suspend fun executeGcode(gcode: String)
    suspend fun toggleStyledLogs()
}

class TerminalViewModel(instanceId: String) : ViewModelWithCore() {
    override val core = TerminalViewModelCore(instanceId)
    val state = core.getState()
    val shortcuts = core.getShortcuts()

    fun clearLogs() = core.clear()

    suspend fun executeGcode(gcode: String) = core.executeGcode(gcode)

    suspend fun toggleStyledLogs() = core.toggleStyledLogs()

    class Factory(private val instanceId: String) : ViewModelProvider.Factory {
        // Joins the class name and the instance id, for example "…Factory@abc", so that a key made
        // from it separates printers.
        val id = this::class.qualifiedName + "@" + instanceId

        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>) = TerminalViewModel(instanceId) as T
    }
}
