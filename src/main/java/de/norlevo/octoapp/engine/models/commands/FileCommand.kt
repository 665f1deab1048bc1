/*
 * Commands on one file: move or copy it to a destination, or print it, by default with default
 * start settings.
 */
package de.norlevo.octoapp.engine.models.commands

import de.norlevo.octoapp.engine.models.files.PrintStartSettings

sealed class FileCommand {
    data class MoveFile(val destination: String) : FileCommand()
    data class CopyFile(val destination: String) : FileCommand()
    data class PrintFile(val settings: PrintStartSettings = PrintStartSettings()) : FileCommand()
}
