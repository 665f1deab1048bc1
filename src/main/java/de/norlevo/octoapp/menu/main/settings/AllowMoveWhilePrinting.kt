/*
 * Defines a settings toggle for the moveDuringPrint preference. Flipping the switch writes
 * preferences.moveDuringPrint, and the shown position is mapped from each preferences emission by
 * AllowMoveWhilePrintingStateFlow.
 */
package de.norlevo.octoapp.menu.main.settings

import de.norlevo.octoapp.menu.MenuHost
import de.norlevo.octoapp.menu.MenuIcon
import de.norlevo.octoapp.menu.MenuItemStyle
import de.norlevo.octoapp.menu.ToggleMenuItem
import de.norlevo.octoapp.sharedcommon.utils.getString
import kotlinx.coroutines.flow.Flow

/**
 * Unlike ActivePluginIntegrations this item can be pinned; its switch likewise follows
 * preferences.updatedFlow, not the flip call.
 */
class AllowMoveWhilePrinting : ToggleMenuItem {

    override val enforceSingleLine = false
    override val itemId = "settings___move_during_print"
    /**
     * groupId starts empty here, while ActivePluginIntegrations uses "debug". Being a var, it can
     * be reassigned after construction.
     */
    override var groupId = ""
    override val canBePinned = true
    override val order = 110
    override val style = MenuItemStyle.Settings
    override val icon = MenuIcon.Move
    override val title = getString("main_menu___move_controls_when_paused")
    override val description = getString("main_menu___move_controls_when_paused_description")
    override val state: Flow<Boolean> = AllowMoveWhilePrintingStateFlow(
        preferences.updatedFlow
    )

    override suspend fun handleToggleFlipped(host: MenuHost, enabled: Boolean) {
        preferences.moveDuringPrint = enabled
    }
}
