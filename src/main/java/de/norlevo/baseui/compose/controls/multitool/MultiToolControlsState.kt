package de.norlevo.baseui.compose.controls.multitool

/**
 * The tools of the printer and the one chosen last; a null index is "off".
 */
interface MultiToolControlsState {
    val activeToolIndex: Int?
    val toolCount: Int
    fun activateTool(toolIndex: Int?)
}
