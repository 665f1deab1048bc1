/*
 * Coroutine exception handler for the download scope. It logs an uncaught failure under the files
 * API's log tag, then cancels the failing context.
 */
package de.norlevo.octoapp.engine.bambu.api

import io.github.aakira.napier.Napier

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.cancel

internal class DownloadScopeExceptionHandler(
    private val api: BambuFilesApi
) : AbstractCoroutineContextElement(CoroutineExceptionHandler),
    CoroutineExceptionHandler {
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        Napier.e(message = "Exception in download scope", throwable = exception, tag = api.tag)
        // Wraps the original exception as the cause, so it stays visible to whoever observes the
        // cancellation.
        context.cancel(CancellationException("Error in scope, cancelling", exception))
    }
}
