/*
 * Provides a settings menu entry for editing the G-code preview layer offset. The shown value
 * comes from the preferences update flow, onValidateInput accepts only integers, and onNewInput
 * then stores the offset.
 */
package de.norlevo.octoapp.menu.main.settings

import de.norlevo.octoapp.base.OctoPreferences
import de.norlevo.octoapp.base.di.SharedBaseInjector
import de.norlevo.octoapp.menu.InputMenuItem
import de.norlevo.octoapp.menu.MenuHost
import de.norlevo.octoapp.menu.MenuIcon
import de.norlevo.octoapp.menu.MenuItemStyle
import de.norlevo.octoapp.sharedcommon.utils.getString
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class StartAtZero : InputMenuItem {
    override val canBePinned = false
    /**
     * Emits on every preferences update, not only offset changes, with the Int shown as text, e.g.
     * -1 becomes "-1".
     */
    override val currentValue: Flow<String> = preferences.updatedFlow.map { it.gcodePreviewSettings.layerOffset.toString() }
    override val inputHint = getString("gcode_preview_settings___start_at_layer_zero")
    override val itemId = "firstLayer"
    override var groupId: String = "misc"
    override val order = 105
    override val style = MenuItemStyle.Settings
    override val icon = MenuIcon.Zero
    override val title = getString("gcode_preview_settings___start_at_layer_zero")
    override val keyboardType = InputMenuItem.KeyboardType.NumbersNegative

    /**
     * As a getter with no backing field, it looks up the preferences on each use, so
     * currentValue's initializer above can use it even though it is declared later.
     */
    private val preferences: OctoPreferences
        get() = SharedBaseInjector.get().preferences

    /**
     * Accepts whole numbers only: "2" passes, but "2.5" is rejected even though inputAsNumber
     * would be 2.5.
     */
    override suspend fun onValidateInput(input: String, inputAsNumber: Float?) = if (input.toIntOrNull() == null) {
        getString("error_please_enter_a_value")
    } else null

    override suspend fun onNewInput(menuHost: MenuHost, input: String, inputAsNumber: Float?) {
        // Copies the settings so only layerOffset changes; toInt throws unless the input is an
        // integer.
        preferences.gcodePreviewSettings = preferences.gcodePreviewSettings.copy(layerOffset = input.toInt())
    }
}
