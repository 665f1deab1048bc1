package de.norlevo.baseui.compose.framework.components

import de.norlevo.octoapp.menu.InputMenuItem

/**
 * Asks the user for one or more values in a dialog. Returns the values in the order of the
 * inputs, or null when the dialog was cancelled.
 */
interface EnterValueProvider {
    suspend fun requestEnterValues(title: String, confirm: String, inputs: List<EnterValueDialogInputConfig>): List<String>?
}

/**
 * One input of the dialog; validator returns the error to show for a value, or null.
 */
data class EnterValueDialogInputConfig(
    val value: String,
    val hint: String,
    val validator: (String) -> String?,
    val label: String,
    val keyboardType: InputMenuItem.KeyboardType,
)
