/*
 * Deletes the referenced path over an FTP handler and then tells the files API its contents
 * changed, skipping the notice if deletion throws.
 */
package de.norlevo.octoapp.engine.bambu.api

import de.norlevo.octoapp.engine.bambu.connection.BambuFtpClient
import de.norlevo.octoapp.engine.models.files.FileReference

internal class DeleteFileLambda(
    private val fileObject: FileReference,
    private val api: BambuFilesApi,
) {
    suspend operator fun invoke(handler: BambuFtpClient.Handler) {
        val path = fileObject.path
        handler.delete(path)
        api.notifyFilesChanged()
    }
}
