package de.norlevo.octoapp.engine.octoprint

import io.github.aakira.napier.Napier

/**
 * The body of an OctoPrint API command: the command name plus its parameters.
 */
interface CommandBody {
    val command: String

    fun log() {
        Napier.i(tag = "CommandBody", message = "Sending command $command (${this::class.simpleName})")
    }
}
