package de.norlevo.octoapp.base.usecase

import de.norlevo.octoapp.base.network.PrinterEngineProvider
import de.norlevo.octoapp.engine.models.commands.FileCommand
import de.norlevo.octoapp.engine.models.files.FileObject
import de.norlevo.octoapp.engine.models.files.FileOrigin
import de.norlevo.octoapp.sharedcommon.ext.readFully
import io.ktor.client.request.forms.InputProvider
import kotlinx.io.Buffer

/**
 * Moves or copies a file to [Params.newPathOrName], a full path. Within one instance the printer
 * does the work; between instances the file is downloaded from the source and uploaded to the
 * destination (each half of the progress), and a move then deletes the source.
 */
class MoveFileUseCase(
    private val printerEngineProvider: PrinterEngineProvider,
) : UseCase<MoveFileUseCase.Params, Unit>() {

    override suspend fun doExecute(param: Params, logger: Logger) {
        val source = printerEngineProvider.printer(param.sourceInstanceId).filesApi
        if (param.sourceInstanceId == param.destinationInstanceId) {
            val command = if (param.copy) FileCommand.CopyFile(param.newPathOrName) else FileCommand.MoveFile(param.newPathOrName)
            source.executeFileCommand(param.file, command)
            return
        }

        logger.i("Transferring ${param.file.path} to ${param.newPathOrName} on ${param.destinationInstanceId}")
        val bytes = source.downloadFile(file = param.file, progressUpdate = { param.onProgress(it / 2) }) { it.readFully() }
        val parentPath = param.newPathOrName.substringBeforeLast("/", "")
        printerEngineProvider.printer(param.destinationInstanceId).filesApi.uploadFile(
            parent = FileObject.Folder(path = parentPath, origin = param.newParentOrigin),
            input = InputProvider(size = bytes.size.toLong()) { Buffer().apply { write(bytes) } },
            name = param.newPathOrName.substringAfterLast("/"),
            progressUpdate = { param.onProgress(0.5f + it / 2) },
        )
        if (!param.copy) source.deleteFile(param.file)
    }

    data class Params(
        val file: FileObject.File,
        val newPathOrName: String,
        val newParentOrigin: FileOrigin,
        val copy: Boolean,
        val destinationInstanceId: String,
        val sourceInstanceId: String,
        val onProgress: (Float) -> Unit = {},
    )
}
