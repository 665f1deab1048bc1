/*
 * Offers a settings toggle that shows and sets the suppressM115Request preference.
 */
package de.norlevo.octoapp.menu.main.settings

import de.norlevo.octoapp.menu.MenuHost
import de.norlevo.octoapp.menu.MenuIcon
import de.norlevo.octoapp.menu.MenuItemStyle
import de.norlevo.octoapp.menu.ToggleMenuItem
import de.norlevo.octoapp.sharedcommon.utils.getString
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class SuppressM115Request : ToggleMenuItem {

    override val canBePinned = false
    /**
     * Maps every preferences update to the flag, so the toggle also reflects changes made outside
     * this item.
     */
    override val state: Flow<Boolean> = preferences.updatedFlow.map { it.suppressM115Request }
    override val itemId = "suppress_m115"
    override var groupId: String = "misc"
    override val order = 101
    override val style = MenuItemStyle.Settings
    override val icon = MenuIcon.Block
    override val title = getString("lab_menu___suppress_m115_request_title")
    override val description = getString("lab_menu___suppress_m115_request_description")

    /**
     * Only writes the preference; the toggle's new state reaches the menu through the state flow,
     * not from this method.
     */
    override suspend fun handleToggleFlipped(host: MenuHost, enabled: Boolean) {
        preferences.suppressM115Request = enabled
    }
}
