package de.norlevo.octoapp.engine.models.system

/**
 * A command the printer's host offers, e.g. restarting a service. action names what to execute.
 */
data class SystemCommand(
    val name: String,
    val source: String,
    val action: String,
    val confirmation: String? = null,
)
