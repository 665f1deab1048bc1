/*
 * G-code for the printer, as one command or a list of commands.
 */
package de.norlevo.octoapp.engine.models.commands

sealed class GcodeCommand {
    data class Single(val command: String) : GcodeCommand()
    data class Batch(val commands: List<String>) : GcodeCommand()
}
