package de.norlevo.baseui.common.controls

/**
 * The control center beside the controls, brought in by a horizontal swipe.
 */
interface ControlCenter {
    fun show()
    fun dismiss()
}
