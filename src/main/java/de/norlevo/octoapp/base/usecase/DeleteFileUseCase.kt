/*
 * Deletes the given file or folder reference from the printer with [Params.instanceId] through
 * that printer's files API, and returns nothing.
 */
package de.norlevo.octoapp.base.usecase

import de.norlevo.octoapp.base.network.PrinterEngineProvider
import de.norlevo.octoapp.engine.models.files.FileReference

class DeleteFileUseCase(
    private val printerEngineProvider: PrinterEngineProvider,
) : UseCase<DeleteFileUseCase.Params, Unit>() {

    override suspend fun doExecute(param: Params, logger: Logger) {
        printerEngineProvider.printer(param.instanceId).filesApi.deleteFile(param.file)
    }

    data class Params(
        val file: FileReference,
        val instanceId: String,
    )
}
