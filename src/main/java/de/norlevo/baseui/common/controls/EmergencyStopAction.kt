/*
 * Exposes the state's emergencyStop call as a plain no-argument function object.
 */
package de.norlevo.baseui.common.controls

class EmergencyStopAction(private val receiver: ControlsBottomBarState) : () -> Unit {
    override fun invoke() = receiver.emergencyStop()
}
