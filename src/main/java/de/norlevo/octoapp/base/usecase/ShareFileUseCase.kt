/*
 * Makes sure the public directory exists, then reuses the file if it already sits there or copies
 * it in. It gets a content URI from the provider whose authority is the package name plus
 * ".publicfiles", guesses the MIME type and launches a chooser around a send intent.
 */
package de.norlevo.octoapp.base.usecase

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.webkit.MimeTypeMap
import androidx.core.content.FileProvider
import de.norlevo.octoapp.base.di.modules.FileModule
import java.io.File

/**
 * Shares a file with other apps: it is placed in the public folder of [FileModule.PublicFileFactory]
 * (which the app's file provider serves) and offered through the system's share sheet.
 */
class ShareFileUseCase(
    private val publicFileFactory: FileModule.PublicFileFactory,
) : UseCase<ShareFileUseCase.Params, Unit>() {

    override suspend fun doExecute(param: Params, logger: Logger) {
        val directory = publicFileFactory.directory.apply { mkdirs() }
        // Parent folders are compared in canonical form, so a path through a symlink or ".." still
        // counts as the same folder. A copy overwrites any file of the same name already there.
        val file = param.file.takeIf { it.parentFile?.canonicalFile == directory.canonicalFile }
            ?: param.file.copyTo(File(directory, param.file.name), overwrite = true)
        val uri = FileProvider.getUriForFile(param.context, "${param.context.packageName}.publicfiles", file)
        // The extension is lowercased before the lookup, so "MODEL.GCODE" looks up "gcode". An
        // unknown type falls back to application/octet-stream.
        val mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(file.extension.lowercase()) ?: "application/octet-stream"
        logger.i("Sharing $uri as $mimeType")
        val send = Intent(Intent.ACTION_SEND)
            .setType(mimeType)
            .putExtra(Intent.EXTRA_STREAM, uri)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        val chooser = Intent.createChooser(send, file.name)
        // Starting an activity from a context that is not an Activity needs
        // FLAG_ACTIVITY_NEW_TASK, so the flag is added only in that case.
        if (param.context !is Activity) chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        param.context.startActivity(chooser)
    }

    data class Params(
        val context: Context,
        val file: File,
    )
}
