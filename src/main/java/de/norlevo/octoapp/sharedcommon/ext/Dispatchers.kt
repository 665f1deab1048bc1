package de.norlevo.octoapp.sharedcommon.ext

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

/**
 * The dispatcher for blocking IO shared by all network and file code.
 */
val Dispatchers.sharedIO: CoroutineDispatcher get() = IO
