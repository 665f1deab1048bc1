/*
 * Turns an InputProvider into a chunk producer: the returned lambda reads 4 KiB blocks and hands
 * each to send, reporting progress only when the input size is known.
 */
package de.norlevo.octoapp.engine.bambu.api

import io.ktor.client.request.forms.InputProvider
import io.ktor.utils.io.core.readAvailable

internal fun uploadFileChunks(
    input: InputProvider,
    progressUpdate: (Float) -> Unit,
): suspend (suspend (ByteArray) -> Unit) -> Unit = { send: suspend (ByteArray) -> Unit ->
    val source = input.block()
    val buffer = ByteArray(4096)
    val totalBytes = input.size
    var uploadedBytes = 0
    var bytesRead: Int

    do {
        source.request(buffer.size.toLong())
        bytesRead = source.readAvailable(buffer).also {
            uploadedBytes += it
            if (totalBytes != null) {
                // With 10000 bytes in total, reads of 4096, 4096 and 1808 report 0.4096, 0.8192
                // and 1.0.
                progressUpdate(uploadedBytes.toFloat() / totalBytes)
            }
        }
        if (bytesRead == buffer.size) {
            // A full block passes the reused buffer itself, so send must not keep it past its
            // return.
            send(buffer)
        } else {
            send(buffer.copyOfRange(0, bytesRead))
        }
    } while (bytesRead > 0)
}
