package de.norlevo.octoapp.engine.bambu.api

import de.norlevo.octoapp.engine.bambu.connection.BambuFtpClient
import de.norlevo.octoapp.engine.bambu.utils.bambuSanitizePath
import de.norlevo.octoapp.engine.models.files.FileReference
import io.ktor.client.request.forms.InputProvider

/**
 * Returns a lambda that uploads the input to a sanitized path under the parent folder, streaming
 * it in chunks with progress.
 */
internal fun BambuFilesApi.uploadFileHandler(
    parent: FileReference.Folder,
    name: String,
    input: InputProvider,
    progressUpdate: (Float) -> Unit,
): suspend (BambuFtpClient.Handler) -> Unit = { handler: BambuFtpClient.Handler ->
    val path = bambuSanitizePath(parent.path, name)
    handler.upload(path, uploadFileChunks(input, progressUpdate))
    notifyFilesChanged()
}
