/*
 * Exposes the state's showMainMenu call as a plain no-argument function object.
 */
package de.norlevo.baseui.common.controls

class ShowMainMenuAction(private val receiver: ControlsBottomBarState) : () -> Unit {
    override fun invoke() = receiver.showMainMenu()
}
