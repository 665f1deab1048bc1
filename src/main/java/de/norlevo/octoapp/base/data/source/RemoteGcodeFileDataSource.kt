/*
 * Streams one printer file into a caller-owned output stream through that printer's files API,
 * reporting download progress to the caller.
 */
package de.norlevo.octoapp.base.data.source

import de.norlevo.octoapp.base.network.PrinterEngineProvider
import de.norlevo.octoapp.engine.models.files.FileReference
import io.ktor.utils.io.jvm.javaio.copyTo
import java.io.OutputStream

/**
 * G-code files downloaded from the printer for the preview.
 */
class RemoteGcodeFileDataSource(
    private val printerEngineProvider: PrinterEngineProvider,
) : GcodeFileDataSource {

    /**
     * The response channel is copied into output in chunks, so the file is not held whole in
     * memory.
     */
    suspend fun downloadFile(instanceId: String, file: FileReference.File, output: OutputStream, progressUpdate: (Float) -> Unit) {
        printerEngineProvider.printer(instanceId).filesApi.downloadFile(file, progressUpdate) { it.copyTo(output) }
    }
}
