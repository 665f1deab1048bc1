package de.norlevo.baseui.common.controls

/**
 * The bottom bar's settings and the actions its buttons run.
 */
interface ControlsBottomBarState {
    val swipeConfirmations: Boolean
    val emergencyStopShown: Boolean
    fun showMainMenu()
    fun cancelPrint()
    fun startPrinting()
    fun togglePausePrint()
    fun emergencyStop()
    fun showTemperaturePresets()
}
