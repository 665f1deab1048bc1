/*
 * Inserts a MediaStore row for the file, then streams the file's bytes into the content URI the
 * resolver returned. Either step failing ends in an IOException.
 */
package de.norlevo.octoapp.base.usecase

import android.content.ContentValues
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import de.norlevo.octoapp.base.di.modules.FileModule
import java.io.File
import java.io.IOException

/**
 * Copies an image or video into the device's shared media collection, where gallery apps find it.
 */
class AddMediaToGalleryUseCase(
    private val publicFileFactory: FileModule.PublicFileFactory,
) : UseCase<AddMediaToGalleryUseCase.Params, Unit>() {

    override suspend fun doExecute(param: Params, logger: Logger) {
        // Only a MIME type starting with video/ picks the video collection and the Movies folder.
        // Anything else, such as image/jpeg or application/pdf, goes to images and Pictures.
        val isVideo = param.mimeType.startsWith("video/")
        val collection = if (isVideo) MediaStore.Video.Media.EXTERNAL_CONTENT_URI else MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, param.file.name)
            put(MediaStore.MediaColumns.MIME_TYPE, param.mimeType)
            // RELATIVE_PATH is set only from Android 10 (Q) on; older versions insert the row
            // without it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                put(MediaStore.MediaColumns.RELATIVE_PATH, if (isVideo) Environment.DIRECTORY_MOVIES else Environment.DIRECTORY_PICTURES)
            }
        }
        val resolver = publicFileFactory.context.contentResolver
        val uri = resolver.insert(collection, values) ?: throw IOException("Unable to add ${param.file.name} to the gallery")
        // use closes both streams. A null output stream skips the copy and reaches the elvis,
        // which throws.
        resolver.openOutputStream(uri)?.use { out -> param.file.inputStream().use { it.copyTo(out) } }
            ?: throw IOException("Unable to write ${param.file.name} to the gallery")
        logger.i("Added ${param.file.name} as $uri")
    }

    data class Params(
        val file: File,
        val mimeType: String,
    )
}
