/*
 * Suspends the calling coroutine for one second without blocking its thread.
 */
package de.norlevo.baseui.compose.framework.components

import kotlinx.coroutines.delay

internal suspend fun octoButtonOnClickDelay() {
    // Value is milliseconds; cancelling the coroutine ends the wait early.
    delay(1000L)
}
