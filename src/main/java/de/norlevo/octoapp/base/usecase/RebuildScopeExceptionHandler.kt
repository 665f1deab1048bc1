/*
 * Handles exceptions that no coroutine in a scope caught: each one is logged as an error under the
 * core's tag, then passed to ExceptionReceivers.
 */
package de.norlevo.octoapp.base.usecase

import de.norlevo.octoapp.base.utils.ExceptionReceivers

import io.github.aakira.napier.Napier

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineExceptionHandler

/**
 * Keyed as CoroutineExceptionHandler, so a coroutine context that holds it uses it for uncaught
 * failures.
 */
class RebuildScopeExceptionHandler(
    private val core: ConnectPrinterUseCaseOctoPrintCore
) : AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {

    override fun handleException(context: CoroutineContext, exception: Throwable) {
        Napier.e("Caught NON-CONTAINED exception in ConnectPrinterUseCase#scope!", exception, core.tag)
        ExceptionReceivers.dispatchException(exception)
    }
}
