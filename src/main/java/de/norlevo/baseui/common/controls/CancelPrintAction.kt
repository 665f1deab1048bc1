/*
 * Exposes the state's cancelPrint call as a plain no-argument function object.
 */
package de.norlevo.baseui.common.controls

class CancelPrintAction(private val receiver: ControlsBottomBarState) : () -> Unit {
    override fun invoke() = receiver.cancelPrint()
}
