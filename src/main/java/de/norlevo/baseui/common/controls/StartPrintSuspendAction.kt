/*
 * Adapts a plain callback into a suspending function that calls it directly.
 */
package de.norlevo.baseui.common.controls

class StartPrintSuspendAction(private val action: () -> Unit) : suspend () -> Unit {
    override suspend fun invoke() = action()
}
