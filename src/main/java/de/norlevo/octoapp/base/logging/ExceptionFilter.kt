package de.norlevo.octoapp.base.logging

import de.norlevo.octoapp.sharedcommon.exceptions.SuppressedException
import kotlinx.coroutines.CancellationException
import java.io.IOException

/**
 * Decides how a logged exception is written: cancellations are dropped, expected failures
 * (suppressed exceptions and network I/O) are written without a stack trace.
 */
class ExceptionFilter {

    enum class Result {
        Drop, Suppress, Log
    }

    fun filter(e: Throwable): Result = when (e) {
        is CancellationException -> Result.Drop
        is SuppressedException, is IOException -> Result.Suppress
        else -> Result.Log
    }
}
