package de.norlevo.octoapp.base.utils

import io.github.aakira.napier.Napier

/**
 * Where exceptions without a screen to show them go.
 */
object ExceptionReceivers {
    fun dispatchException(e: Throwable) {
        Napier.e(tag = "ExceptionReceivers", message = "Exception dispatched", throwable = e)
    }
}
