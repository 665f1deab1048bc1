/*
 * Exposes the state's togglePausePrint call as a plain no-argument function object.
 */
package de.norlevo.baseui.common.controls

class TogglePausePrintAction(private val receiver: ControlsBottomBarState) : () -> Unit {
    override fun invoke() = receiver.togglePausePrint()
}
