package de.norlevo.octoapp.engine.framework

/**
 * Sees every exception of an engine's HTTP calls, e.g. to detect a broken setup. It must not throw.
 */
fun interface ExceptionInspector {
    fun inspect(e: Throwable)
}
