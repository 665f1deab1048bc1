/*
 * Gives view models a shared error stream: coroutine failures and direct reports are emitted to
 * errors from the app scope, except cancellations.
 */
package de.norlevo.octoapp.viewmodels

import de.norlevo.octoapp.base.utils.appScope
import java.util.concurrent.CancellationException
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch

abstract class BaseViewModelCore(val instanceId: String) {
    /**
     * Without replay, errors emitted while nobody collects are dropped; the one extra slot buffers
     * an error for a slow collector.
     */
    private val mutableErrors = MutableSharedFlow<Throwable>(extraBufferCapacity = 1)
    val errors: SharedFlow<Throwable> = mutableErrors.asSharedFlow()

    val coroutineExceptionHandler: CoroutineExceptionHandler = object : AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {
        override fun handleException(context: CoroutineContext, exception: Throwable) {
            reportException(exception)
        }
    }

    internal fun reportException(e: Throwable): Job = appScope.launch {
        // On the JVM this is the type coroutine cancellation throws, so cancellations are never
        // reported.
        if (e !is CancellationException) {
            mutableErrors.emit(e)
        }
    }
}
