/*
 * Serves a printer file as a local path. A cache key built from instance, path and modification
 * date decides whether the repository already holds the file. If it does not, the files API
 * streams the file into the repository under that key. Either way, the repository then makes a
 * shareable copy under the file's name.
 */
package de.norlevo.octoapp.base.usecase

import de.norlevo.octoapp.base.data.repository.MediaFileRepository
import de.norlevo.octoapp.base.network.PrinterEngineProvider
import de.norlevo.octoapp.engine.models.files.FileObject

/**
 * Downloads a file from the printer into the [MediaFileRepository] (kept while its date does not
 * change) and hands out a copy prepared for sharing.
 */
class DownloadFileUseCase(
    private val printerEngineProvider: PrinterEngineProvider,
    private val mediaFileRepository: MediaFileRepository,
) : UseCase<DownloadFileUseCase.Params, DownloadFileUseCase.Result>() {

    override suspend fun doExecute(param: Params, logger: Logger): Result {
        // Because the date in milliseconds is part of the key, a changed file at the same path
        // gets a new key and is downloaded again.
        val key = "download:${param.instanceId}:${param.file.path}:${param.file.date.toEpochMilliseconds()}"
        if (mediaFileRepository.isCached(key)) {
            logger.i("Using cached copy of ${param.file.path}")
        } else {
            printerEngineProvider.printer(param.instanceId).filesApi.downloadFile(
                file = param.file,
                progressUpdate = param.onProgress,
            ) { mediaFileRepository.addFile(key = key, source = it) }
        }
        // Reports 1 even on a cache hit, where no download progress was sent.
        param.onProgress(1f)
        val path = mediaFileRepository.prepareFileForPublicSharing(key = key, name = param.file.name)
        return Result(localFilePath = path.toString())
    }

    data class Params(
        val file: FileObject.File,
        val instanceId: String,
        val onProgress: (Float) -> Unit = {},
    )

    data class Result(
        val localFilePath: String,
    )
}
