/*
 * Builds the feedback email. With logs, the cached log lines are copied into a buffer and attached
 * as logs.txt beside the bug report's files, and the result is handed to the email use case.
 * Failures are logged and rethrown, so the dialog that calls sendFeedback can re-enable its
 * button.
 */
package de.norlevo.baseui.common.feedback

import androidx.lifecycle.ViewModel
import de.norlevo.baseui.usecase.OpenEmailClientForFeedbackUseCase
import de.norlevo.octoapp.base.logging.CachedAntiLog
import de.norlevo.octoapp.base.usecase.CreateBugReportUseCase
import de.norlevo.octoapp.base.usecase.execute
import io.github.aakira.napier.Napier
import okio.Buffer

/**
 * Sends the user's feedback by email; with logs, the bug report and the app's recent log lines
 * go along.
 */
class SendFeedbackViewModel(
    private val sendUseCase: OpenEmailClientForFeedbackUseCase,
    private val bugReportUseCase: CreateBugReportUseCase,
) : ViewModel() {

    suspend fun sendFeedback(message: String, sendLogs: Boolean) {
        try {
            val bugReport = if (sendLogs) {
                val logs = Buffer().also { CachedAntiLog.writeCache(it) }.readByteArray()
                val report = bugReportUseCase.execute()
                // A new report whose file list is the created report's files with the log file
                // added last.
                CreateBugReportUseCase.BugReport(report.files + CreateBugReportUseCase.BugReport.File(logs, "logs.txt"))
            } else {
                null
            }
            sendUseCase.execute(OpenEmailClientForFeedbackUseCase.Params(message = message, bugReport = bugReport))
        } catch (e: Exception) {
            Napier.e(tag = "SendFeedbackViewModel", message = "Failed to send feedback", throwable = e)
            throw e
        }
    }
}
