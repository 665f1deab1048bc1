/*
 * Models OctoPrint file commands as serializable subclasses, each fixing its own command name and
 * carrying only its own field.
 */
package de.norlevo.octoapp.engine.octoprint.dto.commands

import kotlinx.serialization.Serializable

@Serializable
sealed class OctoFileCommand(val command: String) {

    @Serializable
    data class MoveFile(
        val destination: String
    ) : OctoFileCommand("move")

    @Serializable
    data class CopyFile(
        val destination: String
    ) : OctoFileCommand("copy")

    /**
     * print defaults to false, so a select sends no print request unless the caller asks for one.
     */
    @Serializable
    data class SelectFile(
        val print: Boolean = false
    ) : OctoFileCommand("select")
}
