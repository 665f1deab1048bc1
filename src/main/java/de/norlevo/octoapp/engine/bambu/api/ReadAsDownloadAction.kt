/*
 * Builds a coroutine body that copies a file source into a Ktor ByteChannel in 8 KiB reads,
 * reporting progress against the file handle's size, and closes the channel at the end so the
 * reader sees the stream finish.
 */
package de.norlevo.octoapp.engine.bambu.api

import io.github.aakira.napier.Napier
import io.ktor.utils.io.ByteChannel
import io.ktor.utils.io.close
import io.ktor.utils.io.writeFully
import kotlinx.coroutines.CoroutineScope
import okio.BufferedSource
import okio.FileHandle

internal fun BambuFilesApi.readAsDownloadAction(
    fileSource: BufferedSource,
    channel: ByteChannel,
    handle: FileHandle,
    progressUpdate: (Float) -> Unit,
): suspend CoroutineScope.() -> Unit = {
    try {
        fileSource.use {
            val buffer = ByteArray(8192)
            var bytesRead: Int
            val fileSize = handle.size()
            var completeBytesRead = 0L

            while (fileSource.read(buffer).also { bytesRead = it } != -1) {
                channel.writeFully(buffer, 0, bytesRead)

                completeBytesRead += bytesRead
                // For example, after two full reads of a 20000-byte file, 16384 / 20000 reports
                // 0.8192.
                progressUpdate(completeBytesRead.toFloat() / fileSize)
            }
        }
    } catch (e: Exception) {
        Napier.e("Read failed", e, tag = tag)
        // Closing with the exception passes the failure on to the channel's reader.
        channel.close(e)
    } finally {
        channel.close()
    }
}
