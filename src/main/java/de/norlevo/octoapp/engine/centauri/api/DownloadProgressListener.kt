/*
 * Reports bytes received divided by the content length, or -1 when the length is unknown.
 */
package de.norlevo.octoapp.engine.centauri.api

import io.ktor.client.content.ProgressListener

class DownloadProgressListener(
    private val progressUpdate: (Float) -> Unit
) : ProgressListener {

    suspend override fun onProgress(bytesSentTotal: Long, contentLength: Long?) {
        progressUpdate(contentLength?.let { bytesSentTotal.toFloat() / it.toFloat() } ?: -1f)
    }
}
