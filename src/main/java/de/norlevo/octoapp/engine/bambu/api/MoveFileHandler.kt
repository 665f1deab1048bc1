/*
 * Returns a lambda that moves a file over FTP to the command's destination; any command other than
 * FileCommand.MoveFile makes the cast throw.
 */
package de.norlevo.octoapp.engine.bambu.api

import de.norlevo.octoapp.engine.bambu.connection.BambuFtpClient
import de.norlevo.octoapp.engine.models.commands.FileCommand
import de.norlevo.octoapp.engine.models.files.FileReference

internal fun BambuFilesApi.moveFileHandler(file: FileReference, command: FileCommand): suspend (BambuFtpClient.Handler) -> Unit = { handler: BambuFtpClient.Handler ->
    handler.move(file.path, (command as FileCommand.MoveFile).destination)
}
