/*
 * Uploads a local file or Android content URI to a printer's file API. doExecute resolves a
 * display name, rejects names whose extension the printer's backend type does not accept, then
 * reads the size and hands the engine an InputProvider that opens the file lazily. Name, size and
 * stream come from the platform helpers resolveFileName, resolveFileSize and openFile. The finally
 * block reports progress 1 on both success and failure, so callers can always close their progress
 * UI.
 */
package de.norlevo.octoapp.base.usecase

import de.norlevo.octoapp.base.data.models.BackendType
import de.norlevo.octoapp.base.di.SharedBaseInjector
import de.norlevo.octoapp.base.network.PrinterEngineProvider
import de.norlevo.octoapp.engine.models.files.FileObject
import de.norlevo.octoapp.sharedcommon.Platform
import de.norlevo.octoapp.sharedcommon.exceptions.SuppressedIllegalStateException
import de.norlevo.octoapp.sharedcommon.exceptions.UserMessageException
import de.norlevo.octoapp.sharedcommon.utils.getString

import io.ktor.client.request.forms.InputProvider

import kotlinx.io.files.FileSystem
import kotlinx.io.files.SystemFileSystem

class UploadFileUseCase(
    private val printerEngineProvider: PrinterEngineProvider,
    private val platform: Platform,
    private val fileSystem: FileSystem = SystemFileSystem,
) : UseCase<UploadFileUseCase.Params, Unit>() {

    /**
     * The try/finally wraps the whole flow, so a failed check or a failed upload still ends with
     * progressUpdate(1f).
     */
    override suspend fun doExecute(param: Params, logger: Logger) = try {
        val name = resolveFileName(path = param.localPath)
        logger.i("Resolved file name: ${param.localPath} -> $name")
        checkValidFile(param, name)
        logger.i("File passed checks")
        upload(param, name, logger)
        logger.i("Upload complete")
    } finally {
        param.progressUpdate(1f)
    }

    private fun checkValidFile(
        param: Params,
        name: String,
    ) {
        val config = SharedBaseInjector.get().printerConfigRepository.get(param.instanceId)
        // A null list disables the extension check. For example, "model.3mf" passes for Bambu but
        // throws for Centauri, and any name passes when the uploadAnything plugin is present.
        val validExtensions = when {
            config?.hasPlugin("uploadAnything") == true -> null
            config?.type == BackendType.Bambu -> listOf("gcode", "3mf")
            config?.type == BackendType.Centauri -> listOf("gcode")
            config?.type == BackendType.Centauri2 -> listOf("gcode")
            else -> listOf("g", "gco", "gcode", "ufp", "bgcode")
        }

        // Returning here means no extension rule applies.
        validExtensions ?: return
        // The match is a case-sensitive suffix test on ".ext", so "part.GCODE" does not match
        // "gcode". The failure is thrown as the short-circuit of ||.
        validExtensions.any { name.endsWith(".$it") } || throw InvalidFileException(param.localPath, name, validExtensions)
    }


    private suspend fun upload(param: Params, name: String, logger: Logger) {
        // The engine's InputProvider needs a byte count up front. A path with no resolvable size
        // fails here with IllegalArgumentException before any network call.
        val length = requireNotNull(resolveFileSize(path = param.localPath, fileSystem)) { "No size found for ${param.localPath}" }
        logger.d("Upload block start for $name ($length bytes)")
        // The file is opened only when the provider's block runs, not when the provider is built
        // here.
        printerEngineProvider.printer(param.instanceId).filesApi.uploadFile(
            parent = param.parent,
            input = InputProvider(
                size = length,
                block = { openFile(path = param.localPath, fileSystem = fileSystem) }
            ),
            name = name,
            progressUpdate = param.progressUpdate
        )
        logger.d("Upload block end")
    }

    class InvalidFileException(
        path: String,
        name: String,
        validExtensions: List<String>
    ) : SuppressedIllegalStateException(
        message = "File at $path ($name) is not a valid file: ${validExtensions.joinToString()}"
    ), UserMessageException {
        /**
         * The user-facing text lists the allowed extensions, comma-joined, through a localized
         * string resource.
         */
        override val userMessage = getString("file_manager___upload___error_invalid_file_type", validExtensions.joinToString())
    }

    data class Params(
        val localPath: String,
        val parent: FileObject.Folder,
        val instanceId: String,
        val progressUpdate: (Float) -> Unit,
    )

    data class UploadFileHandle(
        val name: String,
        val withInput: suspend ((suspend (InputProvider?) -> Unit)) -> Unit
    )
}
