/*
 * Exposes the state's startPrinting call as a plain no-argument function object.
 */
package de.norlevo.baseui.common.controls

class StartPrintingAction(private val receiver: ControlsBottomBarState) : () -> Unit {
    override fun invoke() = receiver.startPrinting()
}
