package de.norlevo.baseui.common.controls

/**
 * Calls togglePausePrint exactly as TogglePausePrintAction does, with no different behaviour.
 */
class TogglePausePrintAltAction(private val receiver: ControlsBottomBarState) : () -> Unit {
    override fun invoke() = receiver.togglePausePrint()
}
