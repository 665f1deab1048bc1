/*
 * Builds an ACTION_SEND email with the feedback address, subject and message. When a bug report is
 * given, its files are zipped into the public directory and attached through a FileProvider URI. A
 * chooser is then started from the factory's context.
 */
package de.norlevo.baseui.usecase

import android.content.Intent
import androidx.core.content.FileProvider
import de.norlevo.baseui.R
import de.norlevo.octoapp.base.data.repository.NotificationIdRepository
import de.norlevo.octoapp.base.di.modules.FileModule
import de.norlevo.octoapp.base.usecase.CreateBugReportUseCase
import de.norlevo.octoapp.base.usecase.UseCase
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * Opens an email client with the feedback [Params.message]; a bug report is zipped into the
 * public folder of [FileModule.PublicFileFactory] (which the app's file provider serves) and
 * attached.
 */
class OpenEmailClientForFeedbackUseCase(
    private val publicFileFactory: FileModule.PublicFileFactory,
    private val notificationIdRepository: NotificationIdRepository,
) : UseCase<OpenEmailClientForFeedbackUseCase.Params, Unit>() {

    override suspend fun doExecute(param: Params, logger: Logger) {
        // This context need not be an Activity, which is why the chooser below gets
        // FLAG_ACTIVITY_NEW_TASK.
        val context = publicFileFactory.context
        // The message/rfc822 type limits the chooser to apps that handle email.
        val email = Intent(Intent.ACTION_SEND)
            .setType("message/rfc822")
            .putExtra(Intent.EXTRA_EMAIL, arrayOf(context.getString(R.string.feedback___email_address)))
            .putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.feedback___email_subject))
            .putExtra(Intent.EXTRA_TEXT, param.message)

        // Without a bug report the mail carries only the text.
        param.bugReport?.let { report ->
            val zip = File(publicFileFactory.directory.apply { mkdirs() }, "bug-report.zip")
            // The zip always has the same name, so each report overwrites the last one. use closes
            // the stream and finishes the archive even if a write throws.
            ZipOutputStream(zip.outputStream()).use { out ->
                report.files.forEach { file ->
                    out.putNextEntry(ZipEntry(file.name))
                    out.write(file.bytes)
                    // Each file becomes one entry named after it. Two files with the same name
                    // make putNextEntry throw a duplicate-entry ZipException.
                    out.closeEntry()
                }
            }
            logger.i("Attaching bug report with ${report.files.size} files")
            // The authority is the package name plus ".publicfiles" and must match the app's
            // declared provider. The read grant lets the chosen mail app open the attached URI.
            email.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(context, "${context.packageName}.publicfiles", zip))
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }

        // A null title makes the chooser use the system's default title.
        context.startActivity(Intent.createChooser(email, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    data class Params(
        val message: String,
        val bugReport: CreateBugReportUseCase.BugReport?,
    )
}
