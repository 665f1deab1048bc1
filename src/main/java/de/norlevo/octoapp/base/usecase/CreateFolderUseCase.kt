/*
 * Creates a folder named [Params.name] inside [Params.parent] on the printer with
 * [Params.instanceId]. It hands both to that printer's files API, and errors from the API are not
 * caught here.
 */
package de.norlevo.octoapp.base.usecase

import de.norlevo.octoapp.base.network.PrinterEngineProvider
import de.norlevo.octoapp.engine.models.files.FileReference

class CreateFolderUseCase(
    private val printerEngineProvider: PrinterEngineProvider,
) : UseCase<CreateFolderUseCase.Params, Unit>() {

    override suspend fun doExecute(param: Params, logger: Logger) {
        printerEngineProvider.printer(param.instanceId).filesApi.createFolder(parent = param.parent, name = param.name)
    }

    data class Params(
        val parent: FileReference.Folder,
        val name: String,
        val instanceId: String,
    )
}
