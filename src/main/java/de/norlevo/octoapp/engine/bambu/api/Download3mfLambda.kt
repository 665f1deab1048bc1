/*
 * Streams a remote 3mf file over FTP into a local cache file handle, scaling reported progress
 * into the share of overall progress given to the download.
 */
package de.norlevo.octoapp.engine.bambu.api

import de.norlevo.octoapp.engine.bambu.connection.BambuFtpClient
import okio.FileHandle

internal class Download3mfLambda(
    private val outer3mfPath: String,
    private val progressUpdate: (Float) -> Unit,
    private val progressDownloadPortion: Float,
    private val cacheZipFile: FileHandle,
) {
    suspend operator fun invoke(handler: BambuFtpClient.Handler) {
        // Write offset in the cache file, advanced with every received chunk
        var filePosition = 0L
        // Example: 512 of 1024 bytes received with a portion of 0.5 reports 0.25; chunks are
        // written back to back from offset zero.
        handler.download(outer3mfPath) { bytes, flowCollectorBytesReceived, flowCollectorTotalBytes ->
            progressUpdate(flowCollectorBytesReceived.toFloat() / flowCollectorTotalBytes * progressDownloadPortion)
            cacheZipFile.write(filePosition, bytes, 0, bytes.size)
            filePosition += bytes.size
        }
    }
}
