package de.norlevo.octoapp.base.utils

import io.github.aakira.napier.Napier
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/**
 * The scope of work that lives as long as the app. A failing child is logged and does not cancel
 * its siblings.
 */
val appScope = CoroutineScope(
    SupervisorJob() + Dispatchers.Default + CoroutineExceptionHandler { _, e ->
        Napier.e(tag = "AppScope", message = "Uncaught exception in app scope", throwable = e)
    }
)
