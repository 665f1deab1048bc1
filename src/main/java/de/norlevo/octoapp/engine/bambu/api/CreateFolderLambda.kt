/*
 * Creates a folder named by the given name under the parent folder over an FTP handler, then tells
 * the files API that the listing changed.
 */
package de.norlevo.octoapp.engine.bambu.api

import de.norlevo.octoapp.engine.bambu.connection.BambuFtpClient
import de.norlevo.octoapp.engine.bambu.utils.bambuSanitizePath
import de.norlevo.octoapp.engine.models.files.FileReference

internal class CreateFolderLambda(
    private val parent: FileReference.Folder,
    private val name: String,
    private val api: BambuFilesApi,
) {
    suspend operator fun invoke(handler: BambuFtpClient.Handler) {
        val path = bambuSanitizePath(parent.path, name)
        handler.makeDirectory(path)
        // Runs only after makeDirectory returns, so a failed directory creation sends no change
        // notice.
        api.notifyFilesChanged()
    }
}
