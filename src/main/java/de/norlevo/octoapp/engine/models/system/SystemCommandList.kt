/*
 * Wraps the host's system commands; the list is empty by default.
 */
package de.norlevo.octoapp.engine.models.system

data class SystemCommandList(
    val commands: List<SystemCommand> = emptyList(),
)
