/*
 * Sends each formatted log line from debug priority up to Android's log at info level under the
 * tag "OctoApp", without time stamps.
 */
package de.norlevo.octoapp.base.logging

import android.util.Log
import io.github.aakira.napier.LogLevel
import kotlinx.datetime.TimeZone

/**
 * Writes the app's log to logcat.
 */
class TimberAntiLog : BaseAntiLog() {
    override val name = "TimberAntiLog"
    override val minPriority = LogLevel.DEBUG
    override val writeExceptionAsText = true
    override val writeTime = false
    override val timeZone = TimeZone.currentSystemDefault()

    override suspend fun writeLine(line: String) {
        Log.i("OctoApp", line)
    }

    /**
     * The throwable is handed to Log.e, so its stack trace is logged with the message.
     */
    override suspend fun writeException(t: Throwable) {
        Log.e("OctoApp", t.message, t)
    }
}
