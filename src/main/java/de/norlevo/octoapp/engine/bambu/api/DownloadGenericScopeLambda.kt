/*
 * Downloads a file over the files API's FTP connection into a byte channel, reporting progress as
 * a fraction from 0 to 1.
 */
package de.norlevo.octoapp.engine.bambu.api

import de.norlevo.octoapp.engine.models.files.FileReference
import io.github.aakira.napier.Napier
import io.ktor.utils.io.ByteChannel
import io.ktor.utils.io.close
import io.ktor.utils.io.writeFully
import kotlinx.coroutines.CoroutineScope

internal class DownloadGenericScopeLambda(
    private val api: BambuFilesApi,
    private val file: FileReference.File,
    private val channel: ByteChannel,
    private val progressUpdate: (Float) -> Unit,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        try {
            api.withFtpConnection(file.origin) { handler ->
                handler.download(file.path) { bytes, flowCollectorBytesReceived, flowCollectorTotalBytes ->
                    progressUpdate(flowCollectorBytesReceived.toFloat() / flowCollectorTotalBytes)
                    channel.writeFully(bytes)
                }
            }
        } catch (e: Exception) {
            Napier.e("Download failed", e, tag = api.tag)
            // Closing with the cause lets the channel's reader fail with this exception instead of
            // seeing a normal end.
            channel.close(e)
        } finally {
            // Also runs after a successful download, so the reader always sees the channel end.
            channel.close()
        }
    }
}
