/*
 * Saves a bitmap as a JPEG in the public file directory, then shares that file through
 * ShareFileUseCase, which is built on the same file factory.
 */
package de.norlevo.octoapp.base.usecase

import android.content.Context
import android.graphics.Bitmap
import de.norlevo.octoapp.base.di.modules.FileModule
import java.io.File

/**
 * Writes an image as JPEG into the public folder and shares it like [ShareFileUseCase].
 */
class ShareImageUseCase(
    private val publicFileFactory: FileModule.PublicFileFactory,
) : UseCase<ShareImageUseCase.Params, Unit>() {

    override suspend fun doExecute(param: Params, logger: Logger) {
        // mkdirs creates the directory if it is missing; a file with the same name is overwritten.
        val file = File(publicFileFactory.directory.apply { mkdirs() }, "${param.imageName}.jpg")
        // use closes the stream even if compress throws.
        file.outputStream().use { param.bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        ShareFileUseCase(publicFileFactory).execute(ShareFileUseCase.Params(context = param.context, file = file))
    }

    data class Params(
        val context: Context,
        val bitmap: Bitmap,
        val imageName: String,
    )
}
