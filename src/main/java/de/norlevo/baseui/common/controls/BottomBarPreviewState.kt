/*
 * Implements the bottom bar state with fixed values and no-op actions, so the bar can be drawn
 * from a given message and emergency-stop flag.
 */
package de.norlevo.baseui.common.controls

import de.norlevo.octoapp.engine.models.event.Message

class BottomBarPreviewState(
    override val currentMessage: Message.Current,
    override var emergencyStopShown: Boolean,
) : ControlsBottomBarState {
    override fun showMainMenu() = Unit
    override fun showTemperaturePresets() = Unit
    /**
     * Swipe confirmations are always on here.
     */
    override val swipeConfirmations = true
    override fun cancelPrint() = Unit
    override fun startPrinting() = Unit
    override fun togglePausePrint() = Unit
    override val customAction = null
    override val customSecondaryAction = null
    override fun emergencyStop() = Unit
}
