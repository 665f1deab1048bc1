/*
 * Forwards download progress as a fraction of the content length: 512 of 1024 bytes gives 0.5, and
 * an unknown length gives -1.
 */
package de.norlevo.octoapp.engine.centauri2.api

import io.ktor.client.content.ProgressListener

internal class DownloadProgressListener(private val progressUpdate: (Float) -> Unit) : ProgressListener {
    override suspend fun onProgress(bytesSentTotal: Long, contentLength: Long?) {
        progressUpdate(contentLength?.let { bytesSentTotal.toFloat() / it } ?: -1f)
    }
}
