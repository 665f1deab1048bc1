/*
 * Reports one chunk's upload progress as a fraction of the whole transfer.
 */
package de.norlevo.octoapp.engine.centauri.api

import io.ktor.client.content.ProgressListener

class ChunkProgressListener(
    private val chunkOffset: Int,
    private val size: Int,
    private val progressUpdate: (Float) -> Unit
) : ProgressListener {

    suspend override fun onProgress(bytesSentTotal: Long, contentLength: Long?) {
        // For example, offset 1000, 500 bytes sent and size 3000 give 1500 / 3000 = 0.5.
        val current = chunkOffset + bytesSentTotal
        if (size > 0) {
            progressUpdate.invoke(current.toFloat() / size.toFloat())
        } else {
            // A size of zero or less reports -1 and never divides.
            progressUpdate.invoke(-1f)
        }
    }
}
