/*
 * Detects a frozen main thread by posting a small task to it every ten seconds from a background
 * coroutine and waiting up to three seconds for that task to run. When a check fails after a
 * passing one, the main thread's stack trace is logged and written to a cache file, followed by
 * cached log output. That file is also registered as a bug report source. Later checks only log
 * whether the freeze persists or has ended, and the loop runs until the given scope is cancelled.
 */
package de.norlevo.octoapp

import android.content.Context
import android.os.Looper
import de.norlevo.octoapp.base.logging.CachedAntiLog
import de.norlevo.octoapp.base.usecase.CreateBugReportUseCase
import de.norlevo.octoapp.sharedcommon.exceptions.SuppressedIllegalStateException
import io.github.aakira.napier.Napier
import java.io.File
import java.io.FileOutputStream
import kotlin.time.Clock
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import okio.sink

class AnrDetector {

    private val logTag = "AnrDetector"

    fun startDetecting(context: Context, scope: CoroutineScope) {
        val file = File(context.cacheDir, "last-anr.txt")
        // The file is read only when a report is built, so the source returns the most recent ANR
        // or null if none was recorded.
        CreateBugReportUseCase.Sources.registerSource("last-anr") {
            if (file.exists()) {
                CreateBugReportUseCase.BugReport.File(file.readBytes(), file.name)
            } else {
                null
            }
        }

        scope.launch(Dispatchers.Default) {
            Napier.d(message = "ANR detector started", tag = logTag)
            delay(3.seconds)
            // The flag is reset before each check, the main-thread task sets it, and first { it }
            // suspends until it is true.
            val checkResult = MutableStateFlow(false)
            var prevAnr = false

            while (isActive) {
                delay(10.seconds)
                val timestamp = Clock.System.now()
                checkResult.value = false

                // Schedule check in main thread. If we are ANR, this will not be processed
                val checkJob = launch(Dispatchers.Main) {
                    checkResult.value = true
                }

                // Check will not finish in time if we are ANR
                val check = withTimeoutOrNull(3.seconds) { checkResult.first { it } } ?: false
                // Cancelling a task still queued on the main thread stops it from running late and
                // setting the flag after the next reset.
                checkJob.cancel("Timed out")

                // Only the first failed check of a freeze writes a report: checks false, false,
                // true give one report, one "still active" and one "over".
                if (!prevAnr && !check) {
                    val mainStackTrace = Looper.getMainLooper().thread.stackTrace
                    val exceptionMessage = "ANR detected!"

                    Napier.e(message = "--------------- ANR detected ---------------", tag = logTag)
                    val e = SuppressedIllegalStateException(exceptionMessage)
                    e.stackTrace = mainStackTrace
                    Napier.e(message = exceptionMessage, throwable = e, tag = logTag)

                    // FileOutputStream truncates the file, so it holds only the latest ANR.
                    FileOutputStream(file).use { out ->
                        val writer = out.writer()
                        writer.write("ANR at: ${Clock.System.now()}\n\n-----\n\n${e.stackTraceToString()}\n\n----\n\n")
                        // The writer is flushed first so the header lands before the cached log
                        // bytes written to the same stream.
                        writer.flush()
                        CachedAntiLog.writeCache(out.sink())
                    }
                }

                if (prevAnr && !check) {
                    Napier.e(message = "ANR still active!", tag = logTag)
                } else if (prevAnr && check) {
                    Napier.e(message = "----------------- ANR over -----------------", tag = logTag)
                }

                prevAnr = !check
            }
        }.invokeOnCompletion {
            Napier.d(message = "ANR detector stopped", tag = logTag)
        }
    }
}
