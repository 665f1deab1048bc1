/*
 * Passes s through only while enabled is true; otherwise it yields null.
 */
package de.norlevo.octoapp.viewmodels

private class ProcessEventFlowFilter3 {

    operator fun invoke(s: String, enabled: Boolean) = s.takeIf { enabled }
}
