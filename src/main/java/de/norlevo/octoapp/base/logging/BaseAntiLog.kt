/*
 * Turns Napier log calls into prefixed, masked text lines and hands them to a subclass through
 * writeLine and writeException. performLog drops entries below minPriority, then launches each
 * remaining entry on a per-logger single-thread dispatcher. A mutex makes one entry finish before
 * the next starts, even across the suspending writes. The first entry is preceded by one extra
 * line naming the system and logging time zones.
 */
package de.norlevo.octoapp.base.logging

import de.norlevo.octoapp.base.utils.appScope
import io.github.aakira.napier.Antilog
import io.github.aakira.napier.LogLevel
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.launch
import kotlinx.coroutines.newSingleThreadContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.datetime.LocalTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime
import kotlin.time.Clock

abstract class BaseAntiLog : Antilog() {

    private val mutex = Mutex()
    /**
     * Created on first use, so the abstract name is read only after the subclass is built.
     */
    private val context: ExecutorCoroutineDispatcher by lazy { newSingleThreadContext(name) }
    /**
     * Tags are cut or padded to exactly this width so message columns line up.
     */
    private val tagLength = 38
    open val lineLength = 150
    private val exceptionFilter = ExceptionFilter()
    private var firstLog = true

    abstract val name: String
    abstract val minPriority: LogLevel
    abstract val writeExceptionAsText: Boolean
    abstract val writeTime: Boolean
    abstract val timeZone: TimeZone

    abstract suspend fun writeLine(line: String)
    abstract suspend fun writeException(t: Throwable)

    override fun performLog(priority: LogLevel, tag: String?, throwable: Throwable?, message: String?) {
        if (priority >= minPriority) {
            // The caller never waits; writing happens on this dispatcher inside the app scope.
            appScope.launch(context) {
                try {
                    mutex.withLock {
                        performLogInner(priority, tag, throwable, message)
                    }
                } catch (e: Throwable) {
                    // Failures go to standard output rather than back through the logger, so a
                    // broken writer cannot cause more logging.
                    println("WARNING! Exception in logging:")
                    e.printStackTrace()
                }
            }
        }
    }

    private suspend fun performLogInner(priority: LogLevel, tag: String?, throwable: Throwable?, message: String?) {
        if (firstLog) {
            // Cleared before the recursive call so the time-zone line does not trigger itself
            // again.
            firstLog = false
            performLogInner(LogLevel.INFO, BaseAntiLog::class.simpleName, null, "System time zone is ${TimeZone.currentSystemDefault()}, logging in ${this.timeZone}")
        }

        val time = if (writeTime) {
            Clock.System.now().let {
                val t = it.toLocalDateTime(timeZone).time
                "${t.formatted()}.${it.nanosecondsOfSecond.toString().take(3)}"
            }
        } else {
            null
        }
        // A null time drops out of the list, and the trailing empty string leaves the prefix
        // ending in the separator.
        val logMessagePrefix = listOfNotNull(
            priority.char,
            time,
            (tag?.takeIf { it != TimberAntiLog::class.simpleName } ?: "???").take(tagLength).padEnd(tagLength),
            ""
        ).joinToString(" | ")

        message?.takeIf { it.isNotBlank() }?.let { it ->
            SensitiveDataMask.mask(message).chunked(lineLength).forEach {
                it.trim().split("\n").forEach { writeLine(logMessagePrefix + it.trimStackTraceLine()) }
            }
        }

        throwable?.let {
            // Drop writes nothing. Suppress writes only a summary and the cause lines. Log writes
            // the full trace, but only for ERROR and ASSERT.
            when (exceptionFilter.filter(it)) {
                ExceptionFilter.Result.Drop -> {
                    // Drop entirely
                }

                ExceptionFilter.Result.Suppress -> {
                    writeSuppressed(throwable, logMessagePrefix)
                }

                ExceptionFilter.Result.Log -> {
                    if (priority < LogLevel.ERROR) {
                        // Neither an error, nor an assert, just write without stack trace
                        writeSuppressed(throwable, logMessagePrefix)
                    } else if (writeExceptionAsText) {
                        // Stack trace lines are masked only when the throwable itself needs
                        // masking.
                        throwable.stackTraceToString().split("\n").forEach {
                            writeLine(logMessagePrefix + throwable.mask(it).trim().trimStackTraceLine())
                        }
                    } else {
                        // The summary line still goes to the text output after the subclass
                        // receives the throwable.
                        writeException(throwable)
                        writeLine(logMessagePrefix + throwable::class.qualifiedName + ": " + throwable.mask(throwable.message ?: "").trimStackTraceLine())
                    }
                }
            }
        }
    }

    private suspend fun writeSuppressed(e: Throwable, prefix: String) {
        // The message is always masked here, and only the "Caused by" lines of the trace are kept.
        writeLine(prefix + e::class.qualifiedName + ": " + SensitiveDataMask.mask(e.message ?: ""))
        e.stackTraceToString().split("\n").filter { it.startsWith("Caused by") }.forEach { writeLine(prefix + it.trimStackTraceLine()) }
    }

    private fun LocalTime.formatted() = "${hour.toDigitString()}:${minute.toDigitString()}:${second.toDigitString()}"
    private suspend fun Throwable.mask(s: String) = if (SensitiveDataMask.needsMasking(this)) SensitiveDataMask.mask(s) else s
    private fun Int.toDigitString(digits: Int = 2) = this.toString().padStart(digits, '0')
    private fun String.trimStackTraceLine() = this.trim().replace("\t", "    ")
    private val LogLevel.char
        get() = when (this) {
            LogLevel.VERBOSE -> ""
            LogLevel.DEBUG -> ""
            LogLevel.INFO -> ""
            LogLevel.WARNING -> ""
            LogLevel.ERROR -> ""
            LogLevel.ASSERT -> ""
        }
}
