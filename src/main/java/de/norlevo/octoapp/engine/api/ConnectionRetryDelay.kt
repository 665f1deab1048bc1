/*
 * Logs a lost connection, waits a growing delay and then asks for another try; its signature
 * matches the predicate taken by the kotlinx.coroutines Flow.retryWhen operator.
 */
package de.norlevo.octoapp.engine.api

import de.norlevo.octoapp.engine.api.FirebaseOctoAppCompanionApi.CompanionStatus
import io.github.aakira.napier.Napier
import kotlin.ranges.coerceAtMost
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector

private class ConnectionRetryDelay : suspend (FlowCollector<CompanionStatus>, Throwable, Long) -> Boolean {
    override suspend fun invoke(collector: FlowCollector<CompanionStatus>, cause: Throwable, attempt: Long): Boolean {
        Napier.e(
            "Connection to Firebase Realtime Database lost, retrying",
            throwable = cause,
            tag = "FirebaseOctoAppCompanionApi"
        )
        // Back off 10 seconds per attempt, capped at 60 seconds
        (10.seconds * attempt.toInt()).coerceAtMost(60.seconds).let { delay(it) }
        // This always returns true, so no cause or attempt count stops the retries; attempt 0
        // waits nothing, 3 waits 30 seconds, and 7 or more wait 60.
        return true
    }
}
