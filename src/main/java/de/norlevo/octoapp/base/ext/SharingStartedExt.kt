package de.norlevo.octoapp.base.ext

import kotlinx.coroutines.flow.SharingStarted

/**
 * Shared while collected, kept a moment after the last collector leaves so that a screen being
 * rebuilt does not restart it.
 */
val SharingStarted.Companion.whileSubscribedOcto get() = WhileSubscribed(stopTimeoutMillis = 1_000)

/**
 * Like [whileSubscribedOcto], kept longer after the last collector leaves.
 */
val SharingStarted.Companion.whileSubscribedOctoDelay get() = WhileSubscribed(stopTimeoutMillis = 5_000)
