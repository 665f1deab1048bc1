package de.norlevo.octoapp.base.ext

import io.github.aakira.napier.Napier
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlin.time.Duration.Companion.seconds

/**
 * Collects the flow with [block]; when the flow or the block fails, logs it and collects again
 * after a second. Only cancellation ends it.
 */
suspend fun <T> Flow<T>.collectSaveWithRetry(block: suspend (T) -> Unit) {
    while (true) {
        try {
            collect { block(it) }
            return
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Napier.e(tag = "collectSaveWithRetry", message = "Collection failed, retrying", throwable = e)
            delay(1.seconds)
        }
    }
}
