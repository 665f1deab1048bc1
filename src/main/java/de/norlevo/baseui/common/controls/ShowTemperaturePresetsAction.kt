/*
 * Exposes the state's showTemperaturePresets call as a plain no-argument function object.
 */
package de.norlevo.baseui.common.controls

class ShowTemperaturePresetsAction(private val receiver: ControlsBottomBarState) : () -> Unit {
    override fun invoke() = receiver.showTemperaturePresets()
}
