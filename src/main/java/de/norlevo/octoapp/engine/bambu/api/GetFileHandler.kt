/*
 * Builds a lambda that, given an FTP handler, looks up one file or folder on the printer and
 * returns it as a FileObject, or null if nothing matches.
 */
package de.norlevo.octoapp.engine.bambu.api

import de.norlevo.octoapp.engine.bambu.connection.BambuFtpClient
import de.norlevo.octoapp.engine.bambu.mappers.map
import de.norlevo.octoapp.engine.bambu.utils.bambuFileName
import de.norlevo.octoapp.engine.bambu.utils.bambuParentPath
import de.norlevo.octoapp.engine.models.files.FileObject
import de.norlevo.octoapp.engine.models.files.FileOrigin

internal fun BambuFilesApi.getFileHandler(isDirectory: Boolean, path: String, origin: FileOrigin): suspend (BambuFtpClient.Handler) -> FileObject? = { ftpClient: BambuFtpClient.Handler ->
    if (isDirectory) {
        // Folders are loaded whole through loadFolder rather than found by listing their parent.
        loadFolder(ftpClient, path, origin)
    } else {
        val parentPath = bambuParentPath(path)
        val fileName = bambuFileName(path)
        // Files are found by listing the parent directory and matching the exact name.
        val ref = ftpClient.list(parentPath).firstOrNull { it.name == fileName }?.map(origin, parentPath)
        // An entry that maps to a folder instead of a file gives null here.
        ref as? FileObject.File
    }
}
